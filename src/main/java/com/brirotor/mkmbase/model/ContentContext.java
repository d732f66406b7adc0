package com.brirotor.mkmbase.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class to set and retrieve flexible values for a ContentProvider.
 * Used to store context like 'in', 'archived', and additional data to make content provider
 * fit for the occasion without exposing public properties.
 *
 */
public class ContentContext
{
    public Map<String, Object> data;

    /**
     * Indexed by CONTEXT.type(), so entries must stay in the same order as the enum values;
     * CONTEXT_VO (6) maps to "value object".
     */
    public static final String CONTEXT_NAMES[] =
            {"in", "out", "sent", "favourites", "archived", "draft", "value object", "module", "link" };

    /* If you change any of the below, dont forget to change the above */
    public enum CONTEXT
    {
        CONTEXT_IN (0),
        CONTEXT_OUT (1),
        CONTEXT_SENT (2),
        CONTEXT_FAVOURITES (3),
        CONTEXT_ARCHIVED (4),
        CONTEXT_DRAFT (5),
        CONTEXT_VO (6), // indicates that the value object is the sole context
        CONTEXT_MODULE (7),
        CONTEXT_LINK (8);

        private final int type;
        CONTEXT (int value)
        {
            this.type = value;
        }

        public int type()
        {
            return this.type;
        }
    }

    public CONTEXT context;

    public static String contextToString(CONTEXT contextToConvert)
    {
        // The argument must be non-null; its type() must be a valid index into CONTEXT_NAMES.
        return CONTEXT_NAMES[contextToConvert.type()];
    }


    /**
     * Leaves context null. A null map is allowed: get and hasValue then treat every key as absent,
     * and set creates a map.
     */
    public ContentContext(Map<String, Object> data)
    {
        this.data = data;
    }

    public ContentContext(CONTEXT context)
    {
        this.context = context;
        this.data = new HashMap<>();
    }

    public Object get(String name)
    {
        return data == null ? null : data.get(name);
    }

    public String getString(String name)
    {
        // Returns "" for an absent or null value; a non-String value throws ClassCastException.
        return hasValue(name) ? (String)data.get(name) : "";
    }

    public boolean hasValue(String name) {
        return data != null && data.get(name) != null;
    }

    public void set(String name, Object value)
    {
        if (data == null) data = new HashMap<>();
        data.put(name, value);
    }

    public void remove(String name)
    {
        if (hasValue(name)) data.remove(name);
    }
}
