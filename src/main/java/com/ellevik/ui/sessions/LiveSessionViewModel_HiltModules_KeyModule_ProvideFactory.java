/*
 * Wraps KeyModule.provide as a Dagger factory of Boolean. create returns one shared instance, and
 * get always yields the true that provide returns.
 */
package com.ellevik.ui.sessions;

import dagger.internal.Factory;

public final class LiveSessionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LiveSessionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LiveSessionViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class, and so builds INSTANCE, only on the first create call,
   * without explicit locking.
   */
  private static final class InstanceHolder {
    static final LiveSessionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LiveSessionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
