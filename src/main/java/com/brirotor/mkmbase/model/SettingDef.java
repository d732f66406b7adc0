package com.brirotor.mkmbase.model;

import java.util.List;

/**
 * Convenience class to define a setting object in the context of the setting dialog. By default, this is a key value based
 * simple switch.
 *
 *
 */
public class SettingDef
{
    public SETTING_TYPE type;
    public String label, keyName;
    public List<SettingDef> items;

    // type = button only
    public String btnAction;
    public int btnColor;


    public enum SETTING_TYPE
    {
        SWITCH,
        BUTTON,
        LABEL;
    }

    public SettingDef(String label, String keyName, List<SettingDef> items)
    {
        this.label = label;
        this.keyName = keyName;
        this.items = items;
        // Always creates a SWITCH; BUTTON or LABEL must be assigned to type afterwards.
        this.type = SETTING_TYPE.SWITCH;
    }
}
