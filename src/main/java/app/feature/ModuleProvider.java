/*
 * Single-method interface that exposes an array of Feature modules.
 */
package app.feature;

import com.google.android.gms.common.Feature;

public interface ModuleProvider {

  Feature[] getModules();
}
