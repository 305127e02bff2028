package app.cutout;

import app.analysis.JobState;
import app.callbacks.ModelRequestCallback;
import app.functions.ActivityCallback;

import com.google.android.gms.tasks.OnSuccessListener;
import com.lorronia.go.trackmobile.Trackmobile;

import org.json.JSONException;
import org.json.JSONObject;

/** One value in two roles: as a result listener it hands the result to a
 *  {@link ModelRequestCallback}; as a function of a job it writes the Blender
 *  script for a path. */
public final class BlenderExportTask implements OnSuccessListener<Object>, ActivityCallback {

    public final Object value;

    public BlenderExportTask(Object p) { value = p; }

    @Override public void onSuccess(Object result) {
        ((ModelRequestCallback) value).invoke(result);
    }

    @Override public Object invoke(Object js) throws JSONException {
        JobState job = (JobState) js;
        job.report("writing the Blender script", 0.3);
        return new JSONObject(Trackmobile.exportBlender((String) value));
    }
}
