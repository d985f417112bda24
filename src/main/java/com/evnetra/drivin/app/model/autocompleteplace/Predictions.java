package com.evnetra.drivin.app.model.autocompleteplace;

import java.util.List;

/**
 * Answer of the places autocomplete request, read by Gson: {"predictions": [...], ...}.
 */
public class Predictions {
    private List<Prediction> predictions;

    public List<Prediction> getPredictions() {
        return predictions;
    }
}
