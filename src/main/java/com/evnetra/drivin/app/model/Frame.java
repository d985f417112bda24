package com.evnetra.drivin.app.model;

/**
 * One part of a message split over several QR codes: its text, its position and the number of
 * parts.
 */
public class Frame {
    private String message;
    private int index;
    private int total;

    public Frame(String message, int index, int total) {
        this.message = message;
        this.index = index;
        this.total = total;
    }

    public String getMessage() {
        return message;
    }

    public int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }
}
