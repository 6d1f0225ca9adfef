/*
 * Dagger factory for FirebaseFirestore. get() asks its provider for a FirebaseApp and passes it to
 * provideFirebaseFirestore on AppModule's INSTANCE. It keeps no instance, so each get() calls the
 * module again.
 */
package com.ellevik.di;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideFirebaseFirestoreFactory implements Factory<FirebaseFirestore> {
  private final Provider<FirebaseApp> appProvider;

  /**
   * Private, so instances come only from create().
   */
  private AppModule_ProvideFirebaseFirestoreFactory(Provider<FirebaseApp> appProvider) {
    this.appProvider = appProvider;
  }

  @Override
  public FirebaseFirestore get() {
    return provideFirebaseFirestore(appProvider.get());
  }

  public static AppModule_ProvideFirebaseFirestoreFactory create(Provider<FirebaseApp> appProvider) {
    return new AppModule_ProvideFirebaseFirestoreFactory(appProvider);
  }

  public static FirebaseFirestore provideFirebaseFirestore(FirebaseApp app) {
    // A null result from the module method throws here and never reaches the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFirebaseFirestore(app));
  }
}
