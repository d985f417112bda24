/*
 * Wraps a single Checklists object in the field checklist_result, set through the constructor or
 * replaced later through the setter.
 */
package com.evnetra.drivin.app.model.Checklist;

public class ChecklistResult {

    Checklists checklist_result;


    public ChecklistResult(Checklists checklist_result) {
        this.checklist_result = checklist_result;
    }

    public Checklists getChecklist_result() {
        return checklist_result;
    }

    public void setChecklist_result(Checklists checklist_result) {
        this.checklist_result = checklist_result;
    }

}
