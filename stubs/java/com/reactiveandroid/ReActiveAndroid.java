// Stands in for the ReActiveAndroid ORM: tables built from the model annotations over android.database.sqlite.
package com.reactiveandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.reactiveandroid.annotation.Column;
import com.reactiveandroid.annotation.Database;
import com.reactiveandroid.annotation.PrimaryKey;
import com.reactiveandroid.annotation.Table;
import com.reactiveandroid.annotation.Unique;
import com.reactiveandroid.query.Select;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ReActiveAndroid {

    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sCreated = new HashSet<>();
    private static final Map<Class<?>, List<Field>> sFields = new ConcurrentHashMap<>();

    private ReActiveAndroid() {
    }

    /**
     * Opens the database of databaseClass at its version and creates the given tables. A version
     * change drops every table; tables not listed here are created on first use.
     */
    public static void init(Context context, Class<?> databaseClass, Class<?>... tableClasses) {
        Database d = databaseClass.getAnnotation(Database.class);
        synchronized (ReActiveAndroid.class) {
            if (sHelper != null) sHelper.close();
            sCreated.clear();
            sHelper = new SQLiteOpenHelper(context.getApplicationContext(), d.name(), null, d.version()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    List<String> tables = new ArrayList<>();
                    try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'"
                            + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)) {
                        while (c.moveToNext()) tables.add(c.getString(0));
                    }
                    for (String t : tables) db.execSQL("DROP TABLE IF EXISTS " + t);
                }

                @Override
                public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    onUpgrade(db, oldVersion, newVersion);
                }
            };
        }
        for (Class<?> c : tableClasses) database(c);
    }

    /** The database, with the table of modelClass created if it is not there yet. */
    public static synchronized SQLiteDatabase database(Class<?> modelClass) {
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (sCreated.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(modelClass))
                    .append(" (").append(primaryKey(modelClass)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields(modelClass)) {
                Column col = f.getAnnotation(Column.class);
                if (col == null) continue;
                sql.append(", ").append(col.name()).append(' ').append(sqlType(f.getType()));
                Unique u = f.getAnnotation(Unique.class);
                if (u != null) sql.append(" UNIQUE ON CONFLICT ").append(u.onUniqueConflict().name());
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getAnnotation(Table.class).name();
    }

    public static String primaryKey(Class<?> modelClass) {
        for (Field f : fields(modelClass)) {
            PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
            if (pk != null) return pk.name();
        }
        return "id";
    }

    /** The fields stored in the table: those with @PrimaryKey or @Column, subclass first. */
    static List<Field> fields(Class<?> modelClass) {
        List<Field> list = sFields.get(modelClass);
        if (list != null) return list;
        list = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class) || f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        sFields.put(modelClass, list);
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        return "INTEGER";
    }

    /** Builds a model from the current row; a model-typed column holds the row id of that model. */
    public static <T> T read(Class<T> modelClass, Cursor cursor) {
        try {
            Constructor<T> ctor = modelClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            T model = ctor.newInstance();
            for (Field f : fields(modelClass)) {
                PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
                int i = cursor.getColumnIndex(pk != null ? pk.name() : f.getAnnotation(Column.class).name());
                if (i < 0) continue;
                Class<?> t = f.getType();
                if (cursor.isNull(i)) {
                    if (!t.isPrimitive()) f.set(model, null);
                    continue;
                }
                Object v;
                if (t == String.class) v = cursor.getString(i);
                else if (t == int.class || t == Integer.class) v = cursor.getInt(i);
                else if (t == long.class || t == Long.class) v = cursor.getLong(i);
                else if (t == boolean.class || t == Boolean.class) v = cursor.getInt(i) != 0;
                else if (t == float.class || t == Float.class) v = cursor.getFloat(i);
                else if (t == double.class || t == Double.class) v = cursor.getDouble(i);
                else if (Model.class.isAssignableFrom(t)) {
                    v = Select.from(t).where(primaryKey(t) + "=?", cursor.getLong(i)).fetchSingle();
                } else continue;
                f.set(model, v);
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
