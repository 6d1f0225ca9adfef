/*
 * Builds InvitationsViewModel instances for Dagger from three providers passed to create. Each get
 * call asks every provider for a value, in the order user repository, socket manager, auth, and
 * passes them to newInstance. newInstance is the only place the constructor is called. A change to
 * the view model's constructor therefore means updating the fields, create, newInstance and get
 * together.
 */
package com.ellevik.ui.invitations;

import com.google.firebase.auth.FirebaseAuth;
import com.ellevik.domain.repository.UserRepository;
import com.ellevik.network.SocketManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InvitationsViewModel_Factory implements Factory<InvitationsViewModel> {
  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<SocketManager> socketManagerProvider;

  private final Provider<FirebaseAuth> authProvider;

  private InvitationsViewModel_Factory(Provider<UserRepository> userRepositoryProvider,
      Provider<SocketManager> socketManagerProvider, Provider<FirebaseAuth> authProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
    this.socketManagerProvider = socketManagerProvider;
    this.authProvider = authProvider;
  }

  @Override
  public InvitationsViewModel get() {
    // Every provider is queried again on each call. Whether dependencies are shared or new depends
    // on those providers, not on this factory.
    return newInstance(userRepositoryProvider.get(), socketManagerProvider.get(), authProvider.get());
  }

  public static InvitationsViewModel_Factory create(
      Provider<UserRepository> userRepositoryProvider, Provider<SocketManager> socketManagerProvider,
      Provider<FirebaseAuth> authProvider) {
    return new InvitationsViewModel_Factory(userRepositoryProvider, socketManagerProvider, authProvider);
  }

  public static InvitationsViewModel newInstance(UserRepository userRepository,
      SocketManager socketManager, FirebaseAuth auth) {
    return new InvitationsViewModel(userRepository, socketManager, auth);
  }
}
