package com.calrazo.homedj.settings;

// Field names are the keys of the server's JSON settings.
class SettingItem
{
    /**
     * Setting key; entries with a null key are skipped on lookup.
     */
    public String K;
    /**
     * Raw string value, parsed by the typed getters of ServerSettings.
     */
    public String V;
}
