/*
 * Registers InvitationsViewModel in Hilt's view-model multibinding map, keyed by its class name.
 * BindsModule maps that key to the injected instance typed as ViewModel, and KeyModule adds the
 * same key to a key set with the value true.
 */
package com.ellevik.ui.invitations;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class InvitationsViewModel_HiltModules {
  private InvitationsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The abstract binds method lets Dagger reuse InvitationsViewModel's own binding, so no method
     * body is needed here.
     */
    @Binds
    @IntoMap
    @LazyClassKey(
        InvitationsViewModel.class
    )
    @HiltViewModelMap
    public abstract ViewModel binds(InvitationsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        InvitationsViewModel.class
    )
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
