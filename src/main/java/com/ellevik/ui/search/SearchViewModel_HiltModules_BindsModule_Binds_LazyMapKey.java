/*
 * Holds SearchViewModel's class name as a string for the lazy map key used by BindsModule.
 */
package com.ellevik.ui.search;

public final class SearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.ellevik.ui.search.SearchViewModel";

  static SearchViewModel keepFieldType;
}
