/*
 * Builds one of several lazily created values for the activity on each invoke, chosen by kind.
 * Kind 0 reports the activity fully drawn, 1 wraps that in a FullyDrawnReporter, and 2 builds an
 * OnBackPressedDispatcher whose fallback finishes the activity. Any other kind returns the
 * SavedStateHandlesVM held in the activity's ViewModelStore, creating and storing it on first use.
 * Kinds 0 to 2 cast the owner to MainActivity and fail for any other activity type.
 * BackInvokedDispatcherObserver links the dispatcher to the window's back-invoked dispatcher once
 * the activity reaches ON_CREATE.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package androidx.activity

import T0.T_2
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.lorronia.app.MainActivity
import androidx.lifecycle.viewmodel.InitializerViewModelFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.ViewModelInitializer

internal class ActivityLazyInitializer(private val owner: ComponentActivity, private val kind: Int) : () -> Any? {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val activity = owner as MainActivity
                activity.reportFullyDrawn()
                // invoke must return a value, so this side-effect-only kind yields Unit.
                return Unit
            }
            1 -> {
                val activity = owner as MainActivity
                val trampoline = ActivityLazyInitializer(activity, 0)
                val executor = activity.mainExecutor
                // The reporter's callback is a kind 0 instance, so it calls reportFullyDrawn, and
                // it is given the activity's main executor.
                return FullyDrawnReporter(executor) { trampoline() }
            }
            2 -> {
                val activity = owner as MainActivity
                val callback = FinishActivityFallback(activity, 1)
                val dispatcher = OnBackPressedDispatcher(callback)
                if (Build.VERSION.SDK_INT >= 33) {
                    // Lifecycle observers must be added on the main thread, so a call from another
                    // thread posts the registration to the main looper.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Handler(Looper.getMainLooper())
                            .post { activity.lifecycle.addObserver(BackInvokedDispatcherObserver(dispatcher, activity)) }
                    } else {
                        val predictiveBackCallback = BackInvokedDispatcherObserver(dispatcher, activity)
                        activity.lifecycle.addObserver(predictiveBackCallback)
                    }
                }
                return dispatcher
            }
            else -> {
                // The activity serves as the ViewModelStoreOwner, and its default creation extras
                // are passed only when it provides them.
                val owner: ViewModelStoreOwner = owner
                val initializer =
                    InitializerViewModelFactory(ViewModelInitializer(SavedStateHandlesVM::class.java) { SavedStateHandlesVM() })
                val viewModelProvider = T_2(
                    owner.viewModelStore,
                    initializer,
                    if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
                )
                val key = "androidx.lifecycle.internal.SavedStateHandlesVM"
                val handle = viewModelProvider.h as ViewModelStore
                val viewModel = handle
                    .get(key) as SavedStateHandlesVM?
                if (SavedStateHandlesVM::class.java.isInstance(viewModel)) {
                    val factory = viewModelProvider.i as ViewModelProvider.Factory
                    if (factory is ViewModelProvider.OnRequeryFactory) {
                        val requeryFactory = factory as ViewModelProvider.OnRequeryFactory
                    }
                    return viewModel!!
                } else {
                    val extras = viewModelProvider.j as CreationExtras
                    val mutableExtras = MutableCreationExtras(extras)
                    // The key is added to a copy of the extras so the factory receives the name
                    // the model is stored under.
                    mutableExtras[ViewModelProvider.NewInstanceFactory.VIEW_MODEL_KEY] = key
                    return try {
                        (viewModelProvider.i as ViewModelProvider.Factory).create(SavedStateHandlesVM::class.java, mutableExtras)
                    } catch (e: AbstractMethodError) {
                        throw UnsupportedOperationException(
                            "Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method."
                        )
                    }.also {
                        // Storing under the same key makes later invokes return this instance
                        // through the first branch.
                        handle.put(key, it)
                    }
                }
            }
        }
    }
}

/** The dispatcher's fallback when no callback takes a back press: the activity finishes. */
internal class FinishActivityFallback(private val activity: ComponentActivity, private val kind: Int) : Runnable {
    override fun run() = activity.finish()
}

/** Hands the window's back-invoked dispatcher to the dispatcher once the activity is created (API 33+). */
internal class BackInvokedDispatcherObserver(private val dispatcher: OnBackPressedDispatcher, private val activity: ComponentActivity) :
    LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // The SDK is checked again because onBackInvokedDispatcher exists only on API 33 and
        // later; other events are ignored.
        if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
            dispatcher.setOnBackInvokedDispatcher(activity.onBackInvokedDispatcher)
        }
    }
}
