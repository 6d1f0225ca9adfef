/*
 * Empty marker class naming this application's component tree; holds no members.
 */
package com.ellevik;

public final class EllevikApplication_ComponentTreeDeps {
}
