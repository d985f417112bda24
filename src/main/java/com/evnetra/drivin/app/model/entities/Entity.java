/*
 * Contract for storable rows: their column values and their table name.
 */
package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;

public interface Entity {

    ContentValues getContentValues();
    String getTable();
}
