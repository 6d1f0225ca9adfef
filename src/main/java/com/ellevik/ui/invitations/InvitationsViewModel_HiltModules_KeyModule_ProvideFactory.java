/*
 * Exposes KeyModule's true entry as a Dagger factory. create returns one shared instance, which
 * lives in a nested holder class so it is built only on first use. get and provide both delegate
 * to KeyModule.provide.
 */
package com.ellevik.ui.invitations;

import dagger.internal.Factory;

public final class InvitationsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InvitationsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InvitationsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final InvitationsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InvitationsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
