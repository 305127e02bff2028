/*
 * Host memory figures, installed through Servermobile.setMemoryGuard.
 */
package com.lorronia.go.servermobile;

public interface MemoryGuard {
    long available();
    long freeMemory();
}
