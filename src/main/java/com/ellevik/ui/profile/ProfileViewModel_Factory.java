/*
 * Builds ProfileViewModel objects for Dagger. create stores three providers. Each get call asks
 * every provider for a value, in the order auth, user repository, image uploader, and hands them
 * to newInstance, which calls the constructor.
 */
package com.ellevik.ui.profile;

import com.google.firebase.auth.FirebaseAuth;
import com.ellevik.data.storage.ImageUploader;
import com.ellevik.domain.repository.UserRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<FirebaseAuth> authProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<ImageUploader> imageUploaderProvider;

  private ProfileViewModel_Factory(Provider<FirebaseAuth> authProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<ImageUploader> imageUploaderProvider) {
    this.authProvider = authProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.imageUploaderProvider = imageUploaderProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Nothing is cached here, so each get produces a new ProfileViewModel. Whether the three
    // dependencies are new or shared depends on how their own providers were bound.
    return newInstance(authProvider.get(), userRepositoryProvider.get(), imageUploaderProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<FirebaseAuth> authProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<ImageUploader> imageUploaderProvider) {
    return new ProfileViewModel_Factory(authProvider, userRepositoryProvider, imageUploaderProvider);
  }

  public static ProfileViewModel newInstance(FirebaseAuth auth, UserRepository userRepository,
      ImageUploader imageUploader) {
    return new ProfileViewModel(auth, userRepository, imageUploader);
  }
}
