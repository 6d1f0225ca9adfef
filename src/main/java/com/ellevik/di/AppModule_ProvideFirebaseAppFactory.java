/*
 * Dagger factory for the FirebaseApp binding. get() takes a Context from its provider and passes
 * it to provideFirebaseApp on AppModule's INSTANCE. It keeps no instance, so each get() calls the
 * module again.
 */
package com.ellevik.di;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideFirebaseAppFactory implements Factory<FirebaseApp> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideFirebaseAppFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FirebaseApp get() {
    return provideFirebaseApp(contextProvider.get());
  }

  public static AppModule_ProvideFirebaseAppFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideFirebaseAppFactory(contextProvider);
  }

  public static FirebaseApp provideFirebaseApp(Context context) {
    // A null result from the module method throws here and is not handed on.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideFirebaseApp(context));
  }
}
