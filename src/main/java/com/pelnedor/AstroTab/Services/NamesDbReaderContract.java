/*
 * Holds the table and column names that NamesDbManager uses in its SQL, so the schema strings are
 * defined in one place.
 */
package com.pelnedor.AstroTab.Services;

import android.provider.BaseColumns;

public final class NamesDbReaderContract {

    public NamesDbReaderContract() {
    }

    /* Inner class that defines the table contents */
    public static abstract class NameEntry implements BaseColumns {

        /**
         * NameEntry also gets _ID from BaseColumns, which serves as the integer primary key.
         */
        public static final String TABLE_NAME = "names";
        public static final String NAME = "name";
        public static final String CATEGORY = "category";
        public static final String GENDER = "gender";
        /**
         * NamesDbManager stores this column as text in yyyy-MM-dd HH:mm:ss form.
         */
        public static final String DATE = "birth_date";
        public static final String OFFSET = "birth_offset";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String LOCALITY = "locality";
        public static final String ADMIN = "admin";
        public static final String COUNTRY = "country";
        public static final String TIMEZONE = "timezone";
        public static final String PRIMARY = "primary_selected";
        public static final String SECONDARY = "secondary_selected";
        public static final String NULLABLE = "nullable";
    }
}
