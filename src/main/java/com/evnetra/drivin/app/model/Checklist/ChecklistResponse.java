/*
 * Holds a list of Checklists objects in one field with a getter and setter; the field stays null
 * until set.
 */
package com.evnetra.drivin.app.model.Checklist;

import java.util.ArrayList;

public class ChecklistResponse {
    ArrayList<Checklists> checklists;

    public ArrayList<Checklists> getChecklists() {
        return checklists;
    }

    public void setChecklists(ArrayList<Checklists> checklists) {
        this.checklists = checklists;
    }
}
