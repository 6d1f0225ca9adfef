/*
 * Records AuthViewModel's qualified name as the string key for the lazy KeyModule key-set entry.
 */
package com.ellevik.ui.auth;

public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.ellevik.ui.auth.AuthViewModel";

  static AuthViewModel keepFieldType;
}
