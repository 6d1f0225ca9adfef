/*
 * Dagger factory for FirebaseDatabase. get() asks its provider for a FirebaseApp and passes it to
 * provideFirebaseDatabase on AppModule's INSTANCE. It keeps no instance, so each get() calls the
 * module again.
 */
package com.ellevik.di;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideFirebaseDatabaseFactory implements Factory<FirebaseDatabase> {
  private final Provider<FirebaseApp> appProvider;

  /**
   * Private, so instances come only from create().
   */
  private AppModule_ProvideFirebaseDatabaseFactory(Provider<FirebaseApp> appProvider) {
    this.appProvider = appProvider;
  }

  @Override
  public FirebaseDatabase get() {
    return provideFirebaseDatabase(appProvider.get());
  }

  public static AppModule_ProvideFirebaseDatabaseFactory create(Provider<FirebaseApp> appProvider) {
    return new AppModule_ProvideFirebaseDatabaseFactory(appProvider);
  }

  public static FirebaseDatabase provideFirebaseDatabase(FirebaseApp app) {
    // A null result from the module method throws here and never reaches the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFirebaseDatabase(app));
  }
}
