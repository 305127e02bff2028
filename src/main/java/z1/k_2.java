/*
 * Holds the four references given at construction (a client, an AtomicReference, a
 * TaskCompletionSource and a listener) in a Binder that is its own IInterface. asBinder returns
 * the object itself, so it can be handed wherever a binder is expected.
 */
package z1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.atomic.AtomicReference;

/** Play services' module-install callback stub (obfuscated in play-services-base): the binder the service answers on. */
public final class k_2 extends Binder implements IInterface {
    public final l_2 client;
    public final AtomicReference result;
    public final TaskCompletionSource completion;
    public final o2.n_2 listener;

    public k_2(l_2 client, AtomicReference result, TaskCompletionSource completion, o2.n_2 listener) {
        this.client = client;
        this.result = result;
        this.completion = completion;
        this.listener = listener;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
