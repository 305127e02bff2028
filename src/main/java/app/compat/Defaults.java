package app.compat;

import java.util.HashMap;

public abstract class Defaults {
    public static final int DEFAULT_VALUE;

    static {
        // Always zero; assigned once when the class is initialized.
        DEFAULT_VALUE = 0;
        new HashMap<>();
    }
}
