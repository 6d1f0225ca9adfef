/*
 * Builds LiveshopViewModel instances for Dagger from four providers passed to create. Each get
 * call asks every provider for a value, in the order firestore, auth, app detector, context, and
 * hands them to newInstance. newInstance is the only place the constructor is called. A change to
 * the view model's constructor therefore means updating the fields, create, newInstance and get
 * together, keeping this argument order.
 */
package com.ellevik.ui.liveshop;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ellevik.utils.AppDetector;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LiveshopViewModel_Factory implements Factory<LiveshopViewModel> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<FirebaseAuth> authProvider;

  private final Provider<AppDetector> appDetectorProvider;

  private final Provider<Context> contextProvider;

  private LiveshopViewModel_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider, Provider<AppDetector> appDetectorProvider,
      Provider<Context> contextProvider) {
    this.firestoreProvider = firestoreProvider;
    this.authProvider = authProvider;
    this.appDetectorProvider = appDetectorProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public LiveshopViewModel get() {
    // Every provider is queried again on each call. Whether the Context and Firebase objects are
    // shared or new is decided by those providers' scopes.
    return newInstance(firestoreProvider.get(), authProvider.get(), appDetectorProvider.get(), contextProvider.get());
  }

  public static LiveshopViewModel_Factory create(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider, Provider<AppDetector> appDetectorProvider,
      Provider<Context> contextProvider) {
    return new LiveshopViewModel_Factory(firestoreProvider, authProvider, appDetectorProvider, contextProvider);
  }

  public static LiveshopViewModel newInstance(FirebaseFirestore firestore, FirebaseAuth auth,
      AppDetector appDetector, Context context) {
    return new LiveshopViewModel(firestore, auth, appDetector, context);
  }
}
