// Stand-in for ActiveAndroid's Cache: a small working replacement over android.database.sqlite.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the open database and one instance per stored row, so every query that returns a row
 * hands out the same object until the row is deleted or the cache is cleared.
 */
public final class Cache {
    private static final Map<Class<?>, TableInfo> tables = new ConcurrentHashMap<>();
    /**
     * A plain HashMap keyed by table and id, which never evicts. ActiveAndroid's Cache keeps
     * entities in an LruCache bounded by the configured cache size.
     */
    private static final Map<String, Model> entities = new HashMap<>();
    private static SQLiteOpenHelper helper;
    static boolean loggingEnabled;

    private Cache() {
    }

    static synchronized void initialize(final Configuration configuration) {
        if (helper != null) {
            return;
        }
        helper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null,
                configuration.databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                onUpgrade(db, 0, configuration.databaseVersion);
            }

            // No migration scripts run here, unlike ActiveAndroid, whose upgrade also executes the
            // SQL files under assets/migrations between the two versions.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Tables of newly listed models are added; existing tables keep their columns.
                for (Class<? extends Model> type : configuration.modelClasses) {
                    db.execSQL(getTableInfo(type).createSql());
                }
            }
        };
    }

    static synchronized void dispose() {
        clear();
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return helper.getWritableDatabase();
    }

    static TableInfo getTableInfo(Class<? extends Model> type) {
        return tables.computeIfAbsent(type, t -> new TableInfo(type));
    }

    /**
     * Used by the query classes.
     */
    public static String getTableName(Class<? extends Model> type) {
        return getTableInfo(type).name;
    }

    /**
     * Runs a query with its arguments bound in order (see TableInfo.toSql). Used by the query
     * classes.
     */
    public static Cursor query(String sql, List<Object> arguments) {
        if (loggingEnabled) {
            Log.v("ActiveAndroid", sql + " " + arguments);
        }
        return openDatabase().rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; i < arguments.size(); i++) {
                Object value = TableInfo.toSql(arguments.get(i));
                if (value == null) query.bindNull(i + 1);
                else if (value instanceof Long) query.bindLong(i + 1, (Long) value);
                else if (value instanceof Double) query.bindDouble(i + 1, (Double) value);
                else query.bindString(i + 1, (String) value);
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    /**
     * Turns the rows of the cursor into models of the given type and closes the cursor. Used by
     * the query classes.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> toModels(Class<? extends Model> type, Cursor cursor) {
        TableInfo table = getTableInfo(type);
        List<T> models = new ArrayList<>();
        try {
            int idIndex = cursor.getColumnIndexOrThrow(table.idName);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                Model model;
                synchronized (Cache.class) {
                    model = entities.get(table.name + "#" + id);
                }
                // A cached model is returned as it is, without reading its fields again from the
                // row. ActiveAndroid reloads a cached entity from the cursor on every query.
                if (model == null) {
                    model = newModel(type, table, cursor, id);
                }
                models.add((T) model);
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    private static Model newModel(Class<? extends Model> type, TableInfo table, Cursor cursor, long id) {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            model.mId = id;
            for (Field field : table.fields) {
                int index = cursor.getColumnIndex(TableInfo.column(field));
                if (index < 0 || (cursor.isNull(index) && field.getType().isPrimitive())) {
                    continue;
                }
                field.set(model, cursor.isNull(index) ? null : TableInfo.read(cursor, index, field.getType()));
            }
            synchronized (Cache.class) {
                Model earlier = entities.putIfAbsent(table.name + "#" + id, model);
                return earlier != null ? earlier : model;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + type.getName(), e);
        }
    }

    static synchronized void add(Model model) {
        entities.put(getTableInfo(model.getClass()).name + "#" + model.getId(), model);
    }

    static synchronized void remove(Model model) {
        entities.remove(getTableInfo(model.getClass()).name + "#" + model.getId());
    }

    static synchronized void clear() {
        entities.clear();
    }
}
