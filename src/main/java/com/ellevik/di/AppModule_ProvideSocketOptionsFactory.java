package com.ellevik.di;

import io.socket.client.IO;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideSocketOptionsFactory implements Factory<IO.Options> {
  @Override
  public IO.Options get() {
    return provideSocketOptions();
  }

  public static AppModule_ProvideSocketOptionsFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static IO.Options provideSocketOptions() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSocketOptions());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideSocketOptionsFactory INSTANCE = new AppModule_ProvideSocketOptionsFactory();
  }
}
