/*
 * Adds LiveSessionViewModel to Hilt's view model maps under a lazy class key. BindsModule maps
 * that key to the injected instance, typed as a ViewModel, and KeyModule puts the same key into
 * the key set map.
 */
package com.ellevik.ui.sessions;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LiveSessionViewModel_HiltModules {
  private LiveSessionViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LiveSessionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LiveSessionViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LiveSessionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The true value is only a marker; what counts is that the key is present in the key set.
      return true;
    }
  }
}
