/*
 * Defines the table names, column names and fixed label strings that the settings database code
 * uses, so the CREATE statements, queries and inserts all refer to the same identifiers. Each
 * nested class covers one table and gets its _ID column name from BaseColumns. The nested value
 * classes hold the text actually stored in or matched against certain columns, so changing that
 * text breaks the match with rows that are already stored.
 */
package com.pelnedor.AstroTab.Services;

import android.provider.BaseColumns;

public final class SettingsDbReaderContract {

    /**
     * Key/value table whose value column is declared as an integer.
     */
    public static abstract class SharedEntry implements BaseColumns {
        public static final String TABLE_NAME = "shared";
        public static final String KEY = "shared_key";
        public static final String VALUE = "shared_value";
        /**
         * Passed as the null-column hack to insert, which SQLite's insert helper only uses when
         * the values are empty.
         */
        public static final String NULLABLE = "nullable";
    }

    /**
     * Aspect rows carry a transit flag so that transit and natal aspects can be stored side by
     * side in one table.
     */
    public static abstract class AspectEntry implements BaseColumns {
        public static final String TABLE_NAME = "aspects";
        public static final String ASPECT_ID = "aspect_id";
        public static final String NAME = "aspect_name";
        public static final String TYPE = "type";
        public static final String EFFECT = "effect";
        public static final String MAX_ORB = "max_orb";
        public static final String COLOR = "color";
        public static final String IS_TRANSIT = "is_transit";
        public static final String NULLABLE = "nullable";

        /**
         * MAJOR and MINOR are what the aspect writer stores in the type column.
         */
        public static class value {
            public static final String HARMONIC = "HARMONIC";
            public static final String DISHARMONIC = "DISHARMONIC";
            public static final String NEUTRAL = "NEUTRAL";
            public static final String MAJOR = "MAJOR";
            public static final String MINOR = "MINOR";
        }

    }

    public static abstract class SignEntry implements BaseColumns {
        public static final String TABLE_NAME = "signs";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String ELEMENT = "element";
        public static final String POLARITY = "polarity";
        public static final String COLOR = "color";
        public static final String NULLABLE = "nullable";

        public static class value {
            /**
             * The array position is the sign index from getSign(). Rows are written and looked up
             * by these exact strings, so reordering or renaming entries would orphan stored rows.
             */
            public static final String[] NAME = {"ARIES", "TAURUS", "GEMINI", "CANCER", "LEO",
                    "VIRGO", "LIBRA", "SCORPIO", "SAGITTARIUS", "CAPRICORN",
                    "AQUARIUS", "PISCES"};
            /**
             * The sign writer cycles through these by index: TYPE[i % 3], ELEMENT[i % 4] and
             * POLARITY[i % 2].
             */
            public static final String[] TYPE = {"CARDINALS", "FIXED", "MUTABLES"};
            public static final String[] ELEMENT = {"FIRE", "EARTH", "AIR", "WATER"};
            public static final String[] POLARITY = {"POSITIVES", "NEGATIVES"};

        }
    }

    public static abstract class PlanetEntry implements BaseColumns {
        public static final String TABLE_NAME = "planets";
        public static final String PLANET_ID = "planet_id";
        public static final String NAME = "planet_name";
        public static final String MULTIPLICATOR = "multiplicator";
        public static final String DRAWABLE = "drawable";
        public static final String COLOR = "color";
        /**
         * Stored as 1 or 0 and matched with LIKE against "1" or "0".
         */
        public static final String IS_SECONDARY = "is_secondary";
        public static final String CHILDRENS = "childrens";
        /**
         * Holds an XML ascendance definition, or "" when the planet has none.
         */
        public static final String ASCENDANCE = "ascendance";
        public static final String NULLABLE = "nullable";
    }


}
