/*
 * Records InvitationsViewModel's qualified name as the string key used for the lazy BindsModule
 * map entry.
 */
package com.ellevik.ui.invitations;

public final class InvitationsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.ellevik.ui.invitations.InvitationsViewModel";

  static InvitationsViewModel keepFieldType;
}
