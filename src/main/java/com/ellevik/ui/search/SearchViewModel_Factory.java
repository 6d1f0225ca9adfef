/*
 * Builds SearchViewModel objects for Dagger. create stores providers for Firestore, auth and the
 * user repository. Each get call reads all three in that order and passes them to newInstance,
 * which calls the constructor.
 */
package com.ellevik.ui.search;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ellevik.domain.repository.UserRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<FirebaseAuth> authProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private SearchViewModel_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider, Provider<UserRepository> userRepositoryProvider) {
    this.firestoreProvider = firestoreProvider;
    this.authProvider = authProvider;
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public SearchViewModel get() {
    // Nothing is cached here, so each get makes a new SearchViewModel. Whether the dependencies
    // are shared depends on their own bindings.
    return newInstance(firestoreProvider.get(), authProvider.get(), userRepositoryProvider.get());
  }

  public static SearchViewModel_Factory create(Provider<FirebaseFirestore> firestoreProvider,
      Provider<FirebaseAuth> authProvider, Provider<UserRepository> userRepositoryProvider) {
    return new SearchViewModel_Factory(firestoreProvider, authProvider, userRepositoryProvider);
  }

  /**
   * Callers that already hold the three dependencies can build the view model directly, without
   * going through the providers.
   */
  public static SearchViewModel newInstance(FirebaseFirestore firestore, FirebaseAuth auth,
      UserRepository userRepository) {
    return new SearchViewModel(firestore, auth, userRepository);
  }
}
