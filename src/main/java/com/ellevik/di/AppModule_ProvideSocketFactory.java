/*
 * Dagger factory for the socket. get() takes IO.Options from its provider and passes them to
 * provideSocket on AppModule's INSTANCE. It keeps no instance, so each get() asks the module
 * again.
 */
package com.ellevik.di;

import io.socket.client.IO;
import io.socket.client.Socket;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideSocketFactory implements Factory<Socket> {
  private final Provider<IO.Options> optionsProvider;

  private AppModule_ProvideSocketFactory(Provider<IO.Options> optionsProvider) {
    this.optionsProvider = optionsProvider;
  }

  @Override
  public Socket get() {
    return provideSocket(optionsProvider.get());
  }

  public static AppModule_ProvideSocketFactory create(Provider<IO.Options> optionsProvider) {
    return new AppModule_ProvideSocketFactory(optionsProvider);
  }

  public static Socket provideSocket(IO.Options options) {
    // A null result from the module method throws here and never reaches the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSocket(options));
  }
}
