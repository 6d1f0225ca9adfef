/*
 * Records OnboardingViewModel's qualified name as the string key used for the lazy BindsModule map
 * entry.
 */
package com.ellevik.ui.onboarding;

public final class OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.ellevik.ui.onboarding.OnboardingViewModel";

  static OnboardingViewModel keepFieldType;
}
