// Stands in for ReActiveAndroid's Delete query: removes rows of a model table, values passed as SQL parameters.
package com.reactiveandroid.query;

import com.reactiveandroid.ReActiveAndroid;

public final class Delete {

    private Delete() {
    }

    public static From from(Class<?> table) {
        return new From(table);
    }

    static String[] toArgs(Object[] args) {
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) out[i] = String.valueOf(args[i]);
        return out;
    }

    public static final class From {
        private final Class<?> mTable;
        private String mWhere;
        private String[] mArgs;

        From(Class<?> table) {
            mTable = table;
        }

        public From where(String where, Object... args) {
            mWhere = where;
            mArgs = toArgs(args);
            return this;
        }

        public void execute() {
            ReActiveAndroid.database(mTable).delete(ReActiveAndroid.tableName(mTable), mWhere, mArgs);
        }
    }
}
