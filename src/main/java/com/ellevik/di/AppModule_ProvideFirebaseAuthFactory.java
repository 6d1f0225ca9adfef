/*
 * Dagger factory for FirebaseAuth. get() asks its provider for a FirebaseApp and hands it to
 * provideFirebaseAuth on AppModule's INSTANCE, so auth is built from whichever FirebaseApp the
 * graph binds. Nothing is cached here.
 */
package com.ellevik.di;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideFirebaseAuthFactory implements Factory<FirebaseAuth> {
  private final Provider<FirebaseApp> appProvider;

  private AppModule_ProvideFirebaseAuthFactory(Provider<FirebaseApp> appProvider) {
    this.appProvider = appProvider;
  }

  @Override
  public FirebaseAuth get() {
    return provideFirebaseAuth(appProvider.get());
  }

  public static AppModule_ProvideFirebaseAuthFactory create(Provider<FirebaseApp> appProvider) {
    return new AppModule_ProvideFirebaseAuthFactory(appProvider);
  }

  public static FirebaseAuth provideFirebaseAuth(FirebaseApp app) {
    // A null result from the module method throws here and never reaches the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFirebaseAuth(app));
  }
}
