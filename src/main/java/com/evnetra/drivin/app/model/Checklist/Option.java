package com.evnetra.drivin.app.model.Checklist;

/**
 * A choice of a select question. A conditional option opens the section whose code is
 * conditional_section. Read and written by Gson, so the field names are the JSON keys.
 */
public class Option {
    private int id;
    private String value;
    private boolean conditional;
    private String conditional_section;

    public String getValue() {
        return value;
    }

    public boolean isConditional() {
        return conditional;
    }

    public String getConditional_section() {
        return conditional_section;
    }
}
