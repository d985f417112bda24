package com.evnetra.drivin.app.model.Checklist;

import java.util.ArrayList;
import java.util.List;

/**
 * A checklist as the server sends it in {"checklists": [...]} and as it is posted back, answered,
 * inside ChecklistResult. Read and written by Gson, so the field names are the JSON keys.
 */
public class Checklists {
    private int id;
    public String name;
    private ArrayList<Section> sections;
    private int has_criticality;
    /**
     * Set only for checklists answered on a visit; left null (and so not sent) otherwise.
     */
    private Integer address_scenario_id;
    /**
     * The order statuses the checklist applies to.
     */
    private List<ChecklistStatus> order_statuses;

    public ArrayList<Section> getSections() {
        return sections;
    }

    public void setSections(ArrayList<Section> sections) {
        this.sections = sections;
    }

    public int getHas_criticality() {
        return has_criticality;
    }

    public void setHas_criticality(int has_criticality) {
        this.has_criticality = has_criticality;
    }

    public void setAddress_scenario_id(int address_scenario_id) {
        this.address_scenario_id = address_scenario_id;
    }

    public List<ChecklistStatus> getOrder_statuses() {
        return order_statuses;
    }

    public static class ChecklistStatus {
        private int id;

        public int getId() {
            return id;
        }
    }
}
