/*
 * NLS message holder: the static block fills each public static String field from the
 * org.quanenix.tftp.prefences.messages properties by key.
 */
package org.quanenix.tftp.prefences;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "org.quanenix.tftp.prefences.messages"; //$NON-NLS-1$

    public static String Preferences_Timeout;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
