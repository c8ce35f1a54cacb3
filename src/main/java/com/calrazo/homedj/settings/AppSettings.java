/*
 * Holds one static string field, EncUserName, with no logic attached.
 */
package com.calrazo.homedj.settings;

public class AppSettings
{
    public static String EncUserName;
}
