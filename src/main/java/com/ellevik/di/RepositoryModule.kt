/*
 * Binds each domain repository interface to its Firebase-backed class, so anything injecting
 * AuthRepository, FirestoreRepository or UserRepository gets the matching implementation, scoped
 * as a singleton.
 */
package com.ellevik.di

import com.ellevik.data.repository.FirebaseAuthRepository
import com.ellevik.data.repository.FirebaseFirestoreRepository
import com.ellevik.data.repository.FirebaseUserRepository
import com.ellevik.domain.repository.AuthRepository
import com.ellevik.domain.repository.FirestoreRepository
import com.ellevik.domain.repository.UserRepository
import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
abstract class RepositoryModule {
    @Binds
    @Singleton
    abstract fun bindAuthRepository(
        repository: FirebaseAuthRepository,
    ): AuthRepository

    @Binds
    @Singleton
    abstract fun bindFirestoreRepository(
        repository: FirebaseFirestoreRepository,
    ): FirestoreRepository

    @Binds
    @Singleton
    abstract fun bindUserRepository(
        repository: FirebaseUserRepository,
    ): UserRepository
}
