/*
 * Records LoginViewModel's qualified name as the string key for the lazy KeyModule key-set entry.
 */
package com.ellevik.ui.auth;

public final class LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.ellevik.ui.auth.LoginViewModel";

  static LoginViewModel keepFieldType;
}
