/*
 * Hands Hilt the application-wide component through ApplicationComponentManager, whose supplier
 * builds it from the generated Dagger class, and injects the application's @Inject fields once.
 * Because injection comes before Application.onCreate, a subclass that calls super.onCreate first
 * already has its fields set.
 */
package com.ellevik;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of EllevikApplication: owns the SingletonC component, built on first use with the
 * application as its ApplicationContextModule, and injects the application in onCreate.
 */
public abstract class Hilt_EllevikApplication extends Application implements GeneratedComponentManagerHolder {
  /**
   * Set before injecting, so later calls to hiltInternalInject skip the injection.
   */
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // The module carries this application, which is the value that @ApplicationContext bindings
      // receive.
      return DaggerEllevikApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_EllevikApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    // Delegates to the manager, so every caller gets the component the supplier built.
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      // Safe because EllevikApplication is the only subclass.
      ((EllevikApplication_GeneratedInjector) generatedComponent()).injectEllevikApplication(UnsafeCasts.<EllevikApplication>unsafeCast(this));
    }
  }
}
