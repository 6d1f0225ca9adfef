/*
 * Declares the dependency-injection component tree for the app with Dagger and Hilt annotations.
 * SingletonC is the root. Each builder module names one child component in its subcomponents list
 * and binds that child's Builder to the matching Hilt builder interface, so installing the module
 * in a parent makes the child a subcomponent of that parent. The resulting chain runs from
 * SingletonC to ServiceC and ActivityRetainedC, from ActivityRetainedC to ActivityC and
 * ViewModelC, from ActivityC to FragmentC and ViewC, and from FragmentC to ViewWithFragmentC. The
 * entry-point interfaces a component implements become methods that any caller holding that
 * component can use to pull out builders or objects.
 */
package com.ellevik;

import com.ellevik.app.sdk.TmpCollabFirestoreRelayEntryPoint;
import com.ellevik.di.AppModule;
import com.ellevik.di.RepositoryModule;
import com.ellevik.network.SocketManagerEntryPoint;
import com.ellevik.ui.auth.AuthViewModel_HiltModules;
import com.ellevik.ui.auth.LoginViewModel_HiltModules;
import com.ellevik.ui.invitations.InvitationsViewModel_HiltModules;
import com.ellevik.ui.liveshop.LiveshopViewModel_HiltModules;
import com.ellevik.ui.onboarding.OnboardingViewModel_HiltModules;
import com.ellevik.ui.profile.ProfileViewModel_HiltModules;
import com.ellevik.ui.search.SearchViewModel_HiltModules;
import com.ellevik.ui.session.SessionViewModel_HiltModules;
import com.ellevik.ui.sessions.LiveSessionViewModel_HiltModules;
import com.ellevik.ui.splash.SplashViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

/**
 * Holder for the component and module types only; the private constructor keeps it from being
 * instantiated.
 */
public final class EllevikApplication_HiltComponents {
  private EllevikApplication_HiltComponents() {
  }

  /**
   * Installed in SingletonC, this module makes ServiceC a child of the root component.
   */
  @dagger.Module(
      subcomponents = EllevikApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Lets ServiceComponentManager, through the entry point on SingletonC, ask for the generic
     * ServiceComponentBuilder and receive ServiceC's builder.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Root component. Its modules supply application-wide bindings, plus the builder modules that
   * attach ActivityRetainedC and ServiceC beneath it. It carries both the jakarta and javax
   * Singleton annotations, so bindings scoped with either annotation can be held here. The
   * interfaces it implements expose the application injector, the relay and socket entry points,
   * and the builders Hilt needs to create retained and service components.
   */
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          EllevikApplication_HiltComponents.ActivityRetainedCBuilderModule.class,
          EllevikApplication_HiltComponents.ServiceCBuilderModule.class,
          RepositoryModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements EllevikApplication_GeneratedInjector,
      TmpCollabFirestoreRelayEntryPoint,
      SocketManagerEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Child of SingletonC for services; it declares no modules or scope of its own, so anything
   * injected into a service resolves from the root's bindings.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    /**
     * Builder that ServiceCBuilderModule binds to ServiceComponentBuilder; it adds no methods
     * beyond that interface.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Installed in SingletonC, this module makes ActivityRetainedC a child of the root.
   */
  @dagger.Module(
      subcomponents = EllevikApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Reached through the ActivityRetainedComponentBuilderEntryPoint on SingletonC, so retained
     * components are always created from the root.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so ActivityC sits below the retained component rather than the
   * root, and activity components can see retained-scoped bindings.
   */
  @dagger.Module(
      subcomponents = EllevikApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Component that outlives individual activity instances, scoped with ActivityRetainedScoped so
   * such bindings are shared within one retained component. Each view model appears here through
   * its KeyModule and again in ViewModelC through its BindsModule, so adding a view model means
   * adding both entries and keeping the two lists in step. It also installs the builder modules
   * for ActivityC and ViewModelC, along with the lifecycle and saved-state modules.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          InvitationsViewModel_HiltModules.KeyModule.class,
          LiveSessionViewModel_HiltModules.KeyModule.class,
          EllevikApplication_HiltComponents.ActivityCBuilderModule.class,
          EllevikApplication_HiltComponents.ViewModelCBuilderModule.class,
          LiveshopViewModel_HiltModules.KeyModule.class,
          LoginViewModel_HiltModules.KeyModule.class,
          OnboardingViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          SearchViewModel_HiltModules.KeyModule.class,
          SessionViewModel_HiltModules.KeyModule.class,
          SplashViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Bound to ActivityRetainedComponentBuilder by ActivityRetainedCBuilderModule.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Per-activity component under ActivityRetainedC, with no scope annotation here. Its modules
   * provide activity bindings and default view model factories and attach FragmentC and ViewC. Its
   * entry points let Hilt's activity code fetch view model factories and the fragment and view
   * builders.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          EllevikApplication_HiltComponents.FragmentCBuilderModule.class,
          EllevikApplication_HiltComponents.ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Installed in ActivityC, this module makes FragmentC a child of the activity component.
   */
  @dagger.Module(
      subcomponents = EllevikApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, so ViewC is a child of the activity component, not of FragmentC.
   */
  @dagger.Module(
      subcomponents = EllevikApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Per-fragment component under ActivityC; it sees activity bindings and installs only the
   * builder module for ViewWithFragmentC. Its entry points give fragments default view model
   * factories and that builder.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Component for views attached directly to an activity; it declares no modules, so it offers
   * only what ActivityC and its ancestors bind.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Installed in FragmentC, so views hosted in a fragment get a component that can also see
   * fragment bindings.
   */
  @dagger.Module(
      subcomponents = EllevikApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Leaf component with no modules; its bindings come from FragmentC and the components above it.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Installed in ActivityRetainedC, so ViewModelC is a sibling of ActivityC and cannot see
   * activity or fragment bindings.
   */
  @dagger.Module(
      subcomponents = EllevikApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Per-view-model component under ActivityRetainedC. Each BindsModule registers one view model
   * with the lookup that HiltViewModelFactory reads through ViewModelFactoriesEntryPoint, and the
   * HiltViewModelFactory module wires that lookup in.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          InvitationsViewModel_HiltModules.BindsModule.class,
          LiveSessionViewModel_HiltModules.BindsModule.class,
          LiveshopViewModel_HiltModules.BindsModule.class,
          LoginViewModel_HiltModules.BindsModule.class,
          OnboardingViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          SearchViewModel_HiltModules.BindsModule.class,
          SessionViewModel_HiltModules.BindsModule.class,
          SplashViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }
}
