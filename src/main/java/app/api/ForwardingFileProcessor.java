/*
 * Adapts a delegate callback: invoke casts its argument to File, passes it to the delegate,
 * ignores what the delegate returns and returns Unit.INSTANCE. Exceptions from the delegate pass
 * straight through.
 */
package app.api;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

import app.functions.ActivityCallback;

import app.errors.ApiException;

import kotlin.Unit;

public final class ForwardingFileProcessor implements ActivityCallback {

    public final int mode;
    public final ActivityCallback delegate;

    public ForwardingFileProcessor(ActivityCallback delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public Object invoke(Object p1) throws ApiException, IOException, InterruptedException, JSONException {
        // Both branches are identical, so mode does not change what happens.
        switch (mode) {
            case 0: {
                File f = (File) p1;
                delegate.invoke(f);
                return Unit.INSTANCE;
            }
            default: {
                File f = (File) p1;
                delegate.invoke(f);
                return Unit.INSTANCE;
            }
        }
    }
}
