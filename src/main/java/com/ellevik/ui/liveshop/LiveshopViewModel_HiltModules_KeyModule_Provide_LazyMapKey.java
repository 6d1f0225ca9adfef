/*
 * Records LiveshopViewModel's qualified name as the string key for the lazy KeyModule key-set
 * entry.
 */
package com.ellevik.ui.liveshop;

public final class LiveshopViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.ellevik.ui.liveshop.LiveshopViewModel";

  static LiveshopViewModel keepFieldType;
}
