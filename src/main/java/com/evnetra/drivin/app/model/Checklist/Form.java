package com.evnetra.drivin.app.model.Checklist;

import java.util.ArrayList;

/**
 * One question of a checklist section, with the driver's answer. form_type is one of boolean,
 * select, select_multiple, text, integer, float, date, time. Read and written by Gson, so the
 * field names are the JSON keys.
 */
public class Form {
    private int id;
    private String form_type;
    private String description;
    private boolean required;
    private boolean require_image;
    private boolean requires_video;
    private boolean require_signature;
    /**
     * 0 for no criticality; otherwise the level reported when a boolean question is answered true.
     */
    private int has_criticality;
    private boolean conditional_question;
    private ArrayList<Option> options;
    private ValueResponse value;
    private String observation;
    /**
     * Null until a picture is taken.
     */
    private ArrayList<String> images;
    private String video;
    private String signature;

    public String getForm_type() {
        return form_type;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isRequire_image() {
        return require_image;
    }

    public boolean getRequires_video() {
        return requires_video;
    }

    public boolean getRequire_signature() {
        return require_signature;
    }

    public int getHas_criticality() {
        return has_criticality;
    }

    public boolean isConditional_question() {
        return conditional_question;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public ValueResponse getValue() {
        return value;
    }

    public void setValue(ValueResponse value) {
        this.value = value;
    }

    public String getObservation() {
        return observation;
    }

    public void setObservation(String observation) {
        this.observation = observation;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
