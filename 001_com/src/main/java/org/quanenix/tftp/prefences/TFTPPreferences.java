/*
 * Reads and writes the TFTP timeout, in seconds, in the instance-scope preference node of
 * org.quanenix.tftp. When no value is stored, getTimeout returns 5.
 */
package org.quanenix.tftp.prefences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The TFTP settings kept in the org.quanenix.tftp plug-in's preferences.
 */
public class TFTPPreferences {

    private static final String PLUGIN_ID = "org.quanenix.tftp";
    private static final String KEY_TIMEOUT = "timeout";
    private static final int DEFAULT_TIMEOUT = 5;

    private static IEclipsePreferences getNode() {
        return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
    }

    /**
     * Seconds.
     */
    public static int getTimeout() {
        return getNode().getInt(KEY_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public static void setTimeout(int timeout) {
        IEclipsePreferences node = getNode();
        node.putInt(KEY_TIMEOUT, timeout);
        try {
            // Flushes so that the value is persisted at once. On BackingStoreException the trace
            // is only printed and the in-memory value stays set.
            node.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }
}
