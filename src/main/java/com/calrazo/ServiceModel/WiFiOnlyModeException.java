/*
 * Checked exception whose only constructor sets a fixed multi-line message asking for WiFi or
 * offline mode.
 */
package com.calrazo.ServiceModel;

public class WiFiOnlyModeException extends Exception
{
    private static final long serialVersionUID = 4457441226445976129L;

    public WiFiOnlyModeException() {
        super("WiFi only mode! \nNo WiFi is detected. \n\nPlease connected to WiFi or switch to Offline mode.");
    }
}
