/*
 * Holds the class-name key used for the lazy map entry of the binds method.
 */
package com.ellevik.ui.splash;

public final class SplashViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.ellevik.ui.splash.SplashViewModel";

  static SplashViewModel keepFieldType;
}
