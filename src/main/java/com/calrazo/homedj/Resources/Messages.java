/*
 * Looks up strings in the messages resource bundle by key and turns (CRLF) markers into newlines.
 */
package com.calrazo.homedj.Resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.calrazo.homedj.Resources.messages"; //$NON-NLS-1$

    /**
     * Loaded once during class initialization, so a missing bundle makes the class itself fail to
     * load.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {}

    public static String getString(String key) {
        String value;
        try {
            value = RESOURCE_BUNDLE.getString(key);
            if (value != null) {
                // The "(CRLF) " form with its trailing space is replaced first so the space is
                // dropped. Both "A(CRLF) B" and "A(CRLF)B" become "A\nB".
                value = value.replace("(CRLF) ", "\n").replace("(CRLF)", "\n").replace("(crlf)", "\n").replace("(Crlf)", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (MissingResourceException e) {
            // A missing key yields an empty string instead of an exception.
            value = "";
        }
        return value;
    }
}
