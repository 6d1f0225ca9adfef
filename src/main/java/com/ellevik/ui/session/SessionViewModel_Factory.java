/*
 * Builds SessionViewModel objects for Dagger from a Firestore provider and a socket manager
 * provider. create stores both, and each get reads them in that order and passes them to
 * newInstance, which calls the constructor.
 */
package com.ellevik.ui.session;

import com.google.firebase.firestore.FirebaseFirestore;
import com.ellevik.network.SocketManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SessionViewModel_Factory implements Factory<SessionViewModel> {
  private final Provider<FirebaseFirestore> firestoreProvider;

  private final Provider<SocketManager> socketManagerProvider;

  private SessionViewModel_Factory(Provider<FirebaseFirestore> firestoreProvider,
      Provider<SocketManager> socketManagerProvider) {
    this.firestoreProvider = firestoreProvider;
    this.socketManagerProvider = socketManagerProvider;
  }

  @Override
  public SessionViewModel get() {
    // Nothing is cached here, so each get makes a new SessionViewModel. The providers decide
    // whether Firestore and the socket manager are shared.
    return newInstance(firestoreProvider.get(), socketManagerProvider.get());
  }

  public static SessionViewModel_Factory create(Provider<FirebaseFirestore> firestoreProvider,
      Provider<SocketManager> socketManagerProvider) {
    return new SessionViewModel_Factory(firestoreProvider, socketManagerProvider);
  }

  public static SessionViewModel newInstance(FirebaseFirestore firestore,
      SocketManager socketManager) {
    return new SessionViewModel(firestore, socketManager);
  }
}
