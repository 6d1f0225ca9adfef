/*
 * Holds SessionViewModel's class name as a string for the lazy map key used by KeyModule.
 */
package com.ellevik.ui.session;

public final class SessionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.ellevik.ui.session.SessionViewModel";

  static SessionViewModel keepFieldType;
}
