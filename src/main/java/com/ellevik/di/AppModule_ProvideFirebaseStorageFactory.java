/*
 * Dagger factory for FirebaseStorage. get() asks its provider for a FirebaseApp and passes it to
 * provideFirebaseStorage on AppModule's INSTANCE. It keeps no instance, so each get() calls the
 * module again.
 */
package com.ellevik.di;

import com.google.firebase.FirebaseApp;
import com.google.firebase.storage.FirebaseStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideFirebaseStorageFactory implements Factory<FirebaseStorage> {
  private final Provider<FirebaseApp> appProvider;

  /**
   * Private, so instances come only from create().
   */
  private AppModule_ProvideFirebaseStorageFactory(Provider<FirebaseApp> appProvider) {
    this.appProvider = appProvider;
  }

  @Override
  public FirebaseStorage get() {
    return provideFirebaseStorage(appProvider.get());
  }

  public static AppModule_ProvideFirebaseStorageFactory create(Provider<FirebaseApp> appProvider) {
    return new AppModule_ProvideFirebaseStorageFactory(appProvider);
  }

  public static FirebaseStorage provideFirebaseStorage(FirebaseApp app) {
    // A null result from the module method throws here and never reaches the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFirebaseStorage(app));
  }
}
