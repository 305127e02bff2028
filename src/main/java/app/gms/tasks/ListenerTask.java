/*
 * Registers or unregisters a listener Registration on an ApiClient and reports the outcome through
 * a TaskCompletionSource. mode picks the path. Mode 0 runs the registration's remote call and
 * records it in the client's registrations map. Mode 1 removes the entry for a key and issues the
 * unregister call. That map is the state shared between the two paths, so an unregister finds only
 * what an earlier register stored under the same RegistrationKey.
 */
package app.gms.tasks;

import app.archive.ProjectExporter;
import app.editor.EditorBridge;
import app.feature.FeatureRequest;
import app.registration.RegistrationMethod;
import app.tasks.ClientStub;
import androidx.emoji2.text.e_2;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ListenerTask extends BaseTask {

    public final TaskCompletionSource completer;
    /**
     * 0 registers and 1 unregisters. key holds a Registration for mode 0 or a RegistrationKey for
     * mode 1, and every method casts key according to mode.
     */
    public int mode;
    public Object key;

    /**
     * Used directly it leaves mode 0 and key null. The two constructors below pair type 4 with
     * mode 1 and type 3 with mode 0.
     */
    public ListenerTask(int type, TaskCompletionSource resultListener) {
        super(type);
        this.completer = resultListener;
    }

    public ListenerTask(RegistrationKey registrationKey, TaskCompletionSource resultListener) {
        this(4, resultListener);
        this.mode = 1;
        this.key = registrationKey;
    }

    public ListenerTask(Registration registration, TaskCompletionSource resultListener) {
        this(3, resultListener);
        this.mode = 0;
        this.key = registration;
    }

    private final void notifyAdded(EditorBridge editorBridge, boolean z) {
    }

    private final void notifyRemoved(EditorBridge editorBridge, boolean z) {
    }

    @Override // app.gms.tasks.BaseTask
    public final boolean isAutoResolve(ApiClient apiClient) {
        int i = this.mode;
        if (i == 0) {
            return ((Registration) this.key).method.autoResolve;
        }
        // For an unregister the registration is looked up by key. When none is stored the result
        // is false, and getFeatures returns null in the same case.
        Registration registration = (Registration) apiClient.registrations.get((RegistrationKey) this.key);
        return registration != null && registration.method.autoResolve;
    }

    @Override // app.gms.tasks.BaseTask
    public final Feature[] getFeatures(ApiClient apiClient) {
        int i = this.mode;
        if (i == 0) {
            return (Feature[]) ((Registration) this.key).method.features;
        }
        Registration registration = (Registration) apiClient.registrations.get((RegistrationKey) this.key);
        if (registration == null) {
            return null;
        }
        return (Feature[]) registration.method.features;
    }

    @Override // app.gms.tasks.BaseTask
    public final void setFailedResult(Status status) {
        ApiException exception = new ApiException(status);
        this.completer.trySetException(exception);
    }

    @Override // app.gms.tasks.BaseTask
    public final void setException(RuntimeException runtimeException) {
        this.completer.trySetException(runtimeException);
    }

    @Override // app.gms.tasks.BaseTask
    public final void runTask(ApiClient apiClient) throws DeadObjectException {
        try {
            execute(apiClient);
        } catch (DeadObjectException e) {
            setFailedResult(BaseTask.statusOf(e));
            throw e;
        } catch (RemoteException e2) {
            setFailedResult(BaseTask.statusOf(e2));
        } catch (RuntimeException runtimeException) {
            this.completer.trySetException(runtimeException);
        }
    }

    @Override // app.gms.tasks.BaseTask
    public final void attachCallback(EditorBridge editorBridge, boolean z) {
    }

    public final void execute(ApiClient apiClient) throws RemoteException {
        e_2 listenerHolder;
        int i = this.mode;
        if (i == 0) {
            Registration registration = (Registration) this.key;
            RegistrationMethod registrationMethod = registration.method;
            FeatureRequest featureRequest = apiClient.feature;
            TaskCompletionSource resultListener = this.completer;
            RemoteCall transport = (RemoteCall) ((ClientStub) registrationMethod.client).transport;
            transport.accept(featureRequest, resultListener);
            listenerHolder = (e_2) registrationMethod.listenerHolder;
            RegistrationKey registrationKey = (RegistrationKey) listenerHolder.c;
            // Only a holder with a non-null key gets a map entry. Otherwise the registration is
            // not stored and a later unregister cannot look it up.
            if (registrationKey != null) {
                apiClient.registrations.put(registrationKey, registration);
                return;
            }
            return;
        }
        RegistrationKey registrationKey2 = (RegistrationKey) this.key;
        // The entry is removed before the unregister call, so it is gone from the map even if that
        // call throws. A RemoteException from the call then fails the task through runTask.
        Registration registration2 = (Registration) apiClient.registrations.remove(registrationKey2);
        if (registration2 != null) {
            FeatureRequest featureRequest2 = apiClient.feature;
            TaskCompletionSource resultListener2 = this.completer;
            ClientStub clientStub = (ClientStub) registration2.binding.client;
            ProjectExporter projectExporter = (ProjectExporter) clientStub.jobs;
            projectExporter.p(featureRequest2, resultListener2);
            listenerHolder = (e_2) registration2.method.listenerHolder;
            listenerHolder.b = null;
            listenerHolder.c = null;
            return;
        }
        // With no registration under this key, the task completes with FALSE instead of an error,
        // and no remote call is made.
        this.completer.trySetResult(Boolean.FALSE);
    }
}
