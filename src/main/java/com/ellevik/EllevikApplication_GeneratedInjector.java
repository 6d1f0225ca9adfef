/*
 * Lets the root component inject fields into EllevikApplication; SingletonC implements it.
 */
package com.ellevik;

public interface EllevikApplication_GeneratedInjector {
  void injectEllevikApplication(EllevikApplication ellevikApplication);
}
