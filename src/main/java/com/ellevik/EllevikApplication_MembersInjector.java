/*
 * Sets EllevikApplication's tmpCollabFirestoreRelay field from a provider. create builds the
 * injector, and injectMembers fetches a relay and hands it to the static
 * injectTmpCollabFirestoreRelay, which writes the field.
 */
package com.ellevik;

import com.ellevik.app.sdk.TmpCollabFirestoreRelay;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class EllevikApplication_MembersInjector implements MembersInjector<EllevikApplication> {
  private final Provider<TmpCollabFirestoreRelay> tmpCollabFirestoreRelayProvider;

  private EllevikApplication_MembersInjector(
      Provider<TmpCollabFirestoreRelay> tmpCollabFirestoreRelayProvider) {
    this.tmpCollabFirestoreRelayProvider = tmpCollabFirestoreRelayProvider;
  }

  @Override
  public void injectMembers(EllevikApplication instance) {
    // Calls get on every injection; whether the same relay comes back depends on the provider's
    // binding.
    injectTmpCollabFirestoreRelay(instance, tmpCollabFirestoreRelayProvider.get());
  }

  public static MembersInjector<EllevikApplication> create(
      Provider<TmpCollabFirestoreRelay> tmpCollabFirestoreRelayProvider) {
    return new EllevikApplication_MembersInjector(tmpCollabFirestoreRelayProvider);
  }

  /**
   * Injects the value for {@link EllevikApplication#tmpCollabFirestoreRelay} for {@link EllevikApplication}.
   */
  public static void injectTmpCollabFirestoreRelay(EllevikApplication instance,
      TmpCollabFirestoreRelay tmpCollabFirestoreRelay) {
    // Direct assignment needs the field to be non-private and visible from this package.
    instance.tmpCollabFirestoreRelay = tmpCollabFirestoreRelay;
  }
}
