/*
 * Builds LiveSessionViewModel objects for Dagger from Firestore and auth providers. create stores
 * both, and each get reads them in that order and passes them to newInstance, which calls the
 * constructor.
 */
package com.ellevik.ui.sessions;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveSessionViewModel_Factory implements Factory<LiveSessionViewModel> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<FirebaseAuth> authProvider;

  private LiveSessionViewModel_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider) {
    this.firestoreProvider = firestoreProvider;
    this.authProvider = authProvider;
  }

  @Override
  public LiveSessionViewModel get() {
    // Nothing is cached here, so each get makes a new LiveSessionViewModel. The providers decide
    // whether Firestore and auth are shared.
    return newInstance(firestoreProvider.get(), authProvider.get());
  }

  public static LiveSessionViewModel_Factory create(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider) {
    return new LiveSessionViewModel_Factory(firestoreProvider, authProvider);
  }

  public static LiveSessionViewModel newInstance(FirebaseFirestore firestore, FirebaseAuth auth) {
    return new LiveSessionViewModel(firestore, auth);
  }
}
