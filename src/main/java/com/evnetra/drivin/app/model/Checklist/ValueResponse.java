/*
 * Carries one answer value in one of three forms: text, a Boolean or a list of Option. Each
 * one-argument constructor fills only its own field and leaves the other two null, and the
 * no-argument constructor leaves all three null; the setters can fill more than one.
 */
package com.evnetra.drivin.app.model.Checklist;

import java.util.ArrayList;

public class ValueResponse {
    String value_text;
    Boolean value_bool;
    ArrayList<Option> value_options;

    public ValueResponse() {
    }

    public ValueResponse(String value_text) {
        this.value_text = value_text;
    }

    /**
     * Because this overload takes a boxed Boolean, a call written as new ValueResponse(null)
     * matches the String, Boolean and list constructors alike and will not compile without a cast.
     */
    public ValueResponse(Boolean value_bool) {
        this.value_bool = value_bool;
    }

    public ValueResponse(ArrayList<Option> value_options) {
        this.value_options = value_options;
    }

    public String getValue_text() {
        return value_text;
    }

    public void setValue_text(String value_text) {
        this.value_text = value_text;
    }

    public Boolean getValue_bool() {
        return value_bool;
    }

    public void setValue_bool(Boolean value_bool) {
        this.value_bool = value_bool;
    }

    public ArrayList<Option> getValue_options() {
        return value_options;
    }

    public void setValue_options(ArrayList<Option> value_options) {
        this.value_options = value_options;
    }
}
