package com.evnetra.drivin.app.model.autocompleteplace;

/**
 * One suggestion of the places autocomplete answer, read by Gson.
 */
public class Prediction {
    private String description;

    public String getDescription() {
        return description;
    }
}
