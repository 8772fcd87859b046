// Stand-in for ActiveAndroid's Configuration: a small working replacement over android.database.sqlite.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The database file, its schema version and the model classes that get a table.
 */
public final class Configuration {
    final Context context;
    final String databaseName;
    final int databaseVersion;
    final List<Class<? extends Model>> modelClasses;

    private Configuration(Builder builder) {
        context = builder.context;
        databaseName = builder.databaseName;
        databaseVersion = builder.databaseVersion;
        modelClasses = new ArrayList<>(builder.modelClasses);
    }

    public static class Builder {
        private final Context context;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<>();
        /**
         * An unset name stays null, so SQLiteOpenHelper opens an in-memory database; ActiveAndroid
         * falls back to the manifest's AA_DB_NAME or a default file.
         */
        private String databaseName;
        private int databaseVersion = 1;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            modelClasses.add(modelClass);
            return this;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Configuration create() {
            return new Configuration(this);
        }
    }
}
