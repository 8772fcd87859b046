// Stand-in for ActiveAndroid's Model: a small working replacement over android.database.sqlite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A row of the table named by the subclass's @Table; its @Column fields are the columns.
 */
public abstract class Model {
    /**
     * The row id; null until the model is first saved.
     */
    Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row, or updates the row with this id. A referenced model that has no id yet is
     * saved first, so the link survives. Returns the row id, or -1 when the insert fails.
     */
    public final Long save() {
        TableInfo table = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : table.fields) {
                Object value = field.get(this);
                if (value instanceof Model && ((Model) value).mId == null) {
                    ((Model) value).save();
                }
                TableInfo.put(values, TableInfo.column(field), value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase db = Cache.openDatabase();
        if (mId != null && db.update("\"" + table.name + "\"", values, "\"" + table.idName + "\"=?",
                new String[]{mId.toString()}) > 0) {
            return mId;
        }
        if (mId != null) {
            TableInfo.put(values, table.idName, mId);
        }
        long id = db.insert("\"" + table.name + "\"", null, values);
        if (id != -1) {
            mId = id;
            Cache.add(this);
        }
        return id;
    }

    public final void delete() {
        TableInfo table = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete("\"" + table.name + "\"", "\"" + table.idName + "\"=?",
                new String[]{String.valueOf(mId)});
        Cache.remove(this);
    }

    /**
     * The model stored under this row id, or null.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("\"" + Cache.getTableInfo(type).idName + "\"=?", id).executeSingle();
    }

    /**
     * The models of the given type whose column foreignKey references this model.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where("\"" + foreignKey + "\"=?", mId).execute();
    }
}
