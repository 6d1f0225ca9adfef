/*
 * Holds the class-name key used for the lazy map entry of the key-set provider.
 */
package com.ellevik.ui.splash;

public final class SplashViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.ellevik.ui.splash.SplashViewModel";

  static SplashViewModel keepFieldType;
}
