// Stands in for ReActiveAndroid's Select query: rows of a model table, values passed as SQL parameters.
package com.reactiveandroid.query;

import android.database.Cursor;

import com.reactiveandroid.ReActiveAndroid;

import java.util.ArrayList;
import java.util.List;

public final class Select {

    private Select() {
    }

    public static <T> From<T> from(Class<T> table) {
        return new From<>(table);
    }

    public static final class From<T> {
        private final Class<T> mTable;
        private String mWhere;
        private String[] mArgs;
        private String mGroupBy;

        From(Class<T> table) {
            mTable = table;
        }

        public From<T> where(String where, Object... args) {
            mWhere = where;
            mArgs = Delete.toArgs(args);
            return this;
        }

        public From<T> groupBy(String groupBy) {
            mGroupBy = groupBy;
            return this;
        }

        /**
         * The element type is whatever the caller's target asks for, through an unchecked cast,
         * while ReActiveAndroid's fetch returns a List<T> of the queried table.
         */
        @SuppressWarnings("unchecked")
        public <E> List<E> fetch() {
            return (List<E>) query("");
        }

        public T fetchSingle() {
            List<T> rows = query(" LIMIT 1");
            return rows.isEmpty() ? null : rows.get(0);
        }

        public int count() {
            try (Cursor c = ReActiveAndroid.database(mTable).rawQuery("SELECT COUNT(*)" + sql(), mArgs)) {
                return c.moveToFirst() ? c.getInt(0) : 0;
            }
        }

        private String sql() {
            return " FROM " + ReActiveAndroid.tableName(mTable) + (mWhere != null ? " WHERE " + mWhere : "")
                    + (mGroupBy != null ? " GROUP BY " + mGroupBy : "");
        }

        private List<T> query(String limit) {
            List<T> rows = new ArrayList<>();
            try (Cursor c = ReActiveAndroid.database(mTable).rawQuery("SELECT *" + sql() + limit, mArgs)) {
                while (c.moveToNext()) rows.add(ReActiveAndroid.read(mTable, c));
            }
            return rows;
        }
    }
}
