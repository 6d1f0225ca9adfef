/*
 * Exposes KeyModule's true entry as a Dagger factory. create returns one shared instance, which
 * lives in a nested holder class so it is built only on first use. get and provide both delegate
 * to KeyModule.provide.
 */
package com.ellevik.ui.liveshop;

import dagger.internal.Factory;

public final class LiveshopViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LiveshopViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LiveshopViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final LiveshopViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LiveshopViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
