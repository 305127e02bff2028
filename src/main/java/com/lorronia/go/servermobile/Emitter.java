/*
 * Callback that receives an event name and its data, as passed to newServer and mountExport.
 */
package com.lorronia.go.servermobile;

public interface Emitter {
    void emit(String event, String data);
}
