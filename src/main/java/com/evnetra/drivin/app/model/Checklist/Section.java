package com.evnetra.drivin.app.model.Checklist;

import java.util.ArrayList;

/**
 * A section of a checklist. A conditional section is shown only while an answer names its code.
 * Read and written by Gson, so the field names are the JSON keys.
 */
public class Section {
    private int id;
    private String title;
    private String description;
    private String code;
    private ArrayList<Form> forms;
    private boolean is_conditional;
    private boolean is_visible;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    /**
     * May be null for a section without questions.
     */
    public ArrayList<Form> getForms() {
        return forms;
    }

    public boolean isIs_conditional() {
        return is_conditional;
    }

    public boolean getIs_visible() {
        return is_visible;
    }

    public void setIs_visible(boolean is_visible) {
        this.is_visible = is_visible;
    }
}
