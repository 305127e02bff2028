package app.functions;

import java.io.IOException;

import org.json.JSONException;

import app.errors.ApiException;

/** A job run on one argument (a file to generate, a job's state); gives its result. */
public interface ActivityCallback {
    Object invoke(Object arg) throws ApiException, IOException, InterruptedException, JSONException;
}
