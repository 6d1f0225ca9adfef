/*
 * Registers LoginViewModel in Hilt's view-model multibinding map, keyed by its class name.
 * BindsModule maps that key to the injected instance typed as ViewModel, and KeyModule adds the
 * same key to a key set with the value true.
 */
package com.ellevik.ui.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LoginViewModel_HiltModules {
  private LoginViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The abstract binds method lets Dagger reuse LoginViewModel's own binding, so no method body
     * is needed.
     */
    @Binds
    @IntoMap
    @LazyClassKey(
        LoginViewModel.class
    )
    @HiltViewModelMap
    public abstract ViewModel binds(LoginViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        LoginViewModel.class
    )
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
