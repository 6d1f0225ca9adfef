/*
 * Holds ProfileViewModel's class name as a string for the lazy map key used by BindsModule.
 */
package com.ellevik.ui.profile;

public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.ellevik.ui.profile.ProfileViewModel";

  static ProfileViewModel keepFieldType;
}
