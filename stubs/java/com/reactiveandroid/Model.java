// Stands in for ReActiveAndroid's Model: a row of the table named by the subclass's @Table.
package com.reactiveandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.reactiveandroid.annotation.Column;
import com.reactiveandroid.annotation.PrimaryKey;

import java.lang.reflect.Field;

public abstract class Model {

    /**
     * Inserts the row, or replaces it when the primary key is set. Model-typed columns are saved
     * first and hold their row id. Returns the row id, which is also set on the primary key.
     */
    public Long save() {
        Class<?> cls = getClass();
        SQLiteDatabase db = ReActiveAndroid.database(cls);
        ContentValues values = new ContentValues();
        Field key = null;
        try {
            for (Field f : ReActiveAndroid.fields(cls)) {
                Object v = f.get(this);
                PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
                if (pk != null) {
                    key = f;
                    if (v != null) values.put(pk.name(), ((Number) v).longValue());
                    continue;
                }
                String name = f.getAnnotation(Column.class).name();
                if (v instanceof Model) v = ((Model) v).save();
                if (v == null) values.putNull(name);
                else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
                else if (v instanceof Float || v instanceof Double) values.put(name, ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(name, ((Number) v).longValue());
                else values.put(name, v.toString());
            }
            long id = db.insertWithOnConflict(ReActiveAndroid.tableName(cls), ReActiveAndroid.primaryKey(cls), values, SQLiteDatabase.CONFLICT_REPLACE);
            if (key != null) key.set(this, id);
            return id;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Deletes the row of this model's primary key. */
    public void delete() {
        Class<?> cls = getClass();
        try {
            for (Field f : ReActiveAndroid.fields(cls)) {
                PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
                if (pk == null || f.get(this) == null) continue;
                ReActiveAndroid.database(cls).delete(ReActiveAndroid.tableName(cls), pk.name() + "=?",
                        new String[]{String.valueOf(f.get(this))});
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
