/*
 * Dagger factory that builds an AppDetector from the Context its provider supplies.
 */
package com.ellevik.utils;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppDetector_Factory implements Factory<AppDetector> {
  private final Provider<Context> contextProvider;

  private AppDetector_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppDetector get() {
    // The Context is fetched on every call, and newInstance constructs a new object, so each get()
    // returns a fresh AppDetector.
    return newInstance(contextProvider.get());
  }

  public static AppDetector_Factory create(Provider<Context> contextProvider) {
    return new AppDetector_Factory(contextProvider);
  }

  /**
   * Lets callers build an AppDetector directly when they already hold a Context.
   */
  public static AppDetector newInstance(Context context) {
    return new AppDetector(context);
  }
}
