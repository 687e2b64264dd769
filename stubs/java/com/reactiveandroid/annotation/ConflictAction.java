// Stands in for ReActiveAndroid's ConflictAction: an SQLite ON CONFLICT clause.
package com.reactiveandroid.annotation;

public enum ConflictAction {
    REPLACE
}
