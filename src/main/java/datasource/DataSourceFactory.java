package datasource;

import android.content.Context;

/** A factory built from a Context and its configuration. */
public final class DataSourceFactory {

    public final Context context;
    public final DataSourceConfig config;

    public DataSourceFactory(Context context, DataSourceConfig config) {
        this.context = context;
        this.config = config;
    }
}
