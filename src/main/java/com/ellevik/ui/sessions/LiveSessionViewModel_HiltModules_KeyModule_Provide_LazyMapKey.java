/*
 * Holds LiveSessionViewModel's class name as a string for the lazy map key used by KeyModule.
 */
package com.ellevik.ui.sessions;

public final class LiveSessionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.ellevik.ui.sessions.LiveSessionViewModel";

  static LiveSessionViewModel keepFieldType;
}
