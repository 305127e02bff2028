package androidx.activity

import T0.T_2
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.I_2
import androidx.lifecycle.J_2
import androidx.lifecycle.K_2
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import app.tasks.TaskRunnable
import com.lorronia.app.MainActivity
import factory.InitializerViewModelFactory
import viewmodel.CreationExtras
import viewmodel.Empty
import viewmodel.MutableCreationExtras
import viewmodel.ViewModelInitializer

/**
 * The kind value selects the result: 0 reports fully drawn, 1 builds a FullyDrawnReporter, 2
 * builds an OnBackPressedDispatcher, and any other value returns the SavedStateHandlesVM.
 */
internal class l_2(private val owner: ComponentActivity, private val kind: Int) : () -> Any? {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val activity = owner as MainActivity
                activity.reportFullyDrawn()
                return Unit
            }
            1 -> {
                val activity = owner as MainActivity
                // A kind-0 instance is handed over as the callback, so reporting ends in
                // activity.reportFullyDrawn.
                val trampoline = l_2(activity, 0)
                val apiClient = activity.l
                return FullyDrawnReporter(apiClient, trampoline)
            }
            2 -> {
                val activity = owner as MainActivity
                val callback = c_2(activity, 1)
                val holder = OnBackPressedDispatcher(callback)
                // On API 33 and above, the predictive-back callback is registered on the main
                // looper; from another thread, registration is posted there.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Handler(Looper.getMainLooper())
                            .post(TaskRunnable(activity, holder, 24))
                    } else {
                        val predictiveBackCallback = g(holder, activity)
                        activity.g_2.a(predictiveBackCallback)
                    }
                }
                return holder
            }
            else -> {
                val owner: ViewModelStoreOwner = owner
                val initializer =
                    InitializerViewModelFactory(ViewModelInitializer(SavedStateHandlesVM::class.java))
                val viewModelProvider = T_2(
                    owner.viewModelStore,
                    initializer,
                    if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else Empty
                )
                // A fixed key makes later calls find the same stored instance.
                val key = "androidx.lifecycle.internal.SavedStateHandlesVM"
                val handle = viewModelProvider.h as ViewModelStore
                val viewModel = handle.a
                    .get(key) as SavedStateHandlesVM?
                if (SavedStateHandlesVM::class.java.isInstance(viewModel)) {
                    val factory = viewModelProvider.i as K_2
                    if (factory is I_2) {
                        val requeryFactory = factory as I_2
                    }
                    return viewModel!!
                } else {
                    val extras = viewModelProvider.j as CreationExtras
                    val mutableExtras = MutableCreationExtras(extras)
                    // The key is placed in the creation extras before the factory creates the
                    // model.
                    mutableExtras.a.put(J_2.b, key)
                    return try {
                        (viewModelProvider.i as K_2).c(SavedStateHandlesVM::class.java, mutableExtras)
                    } catch (e: AbstractMethodError) {
                        throw UnsupportedOperationException(
                            "Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method."
                        )
                    }.also {
                        // The new instance is stored under the key, so later invocations return it
                        // instead of creating another.
                        handle.a.put(key, it)
                    }
                }
            }
        }
    }
}
