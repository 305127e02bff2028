/*
 * Callback interface that takes a phase string and a double fraction.
 */
package com.lorronia.go.trackmobile;

public interface Progress {
    public void update(java.lang.String phase, double frac);
}
