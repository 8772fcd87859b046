// Stand-in for ActiveAndroid's table mapping: a small working replacement over android.database.sqlite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The table of one model class: its name, id column and the annotated fields of the class and its
 * model superclasses. Strings and enums (by name) are TEXT, doubles REAL; ints, longs, booleans
 * (1/0), Dates (epoch milliseconds) and references to other models (their id) are INTEGER.
 */
final class TableInfo {
    final String name;
    final String idName;
    final List<Field> fields = new ArrayList<>();

    TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        name = table.name();
        idName = table.id();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    static String column(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
                .append("\" (\"").append(idName).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            Class<?> t = field.getType();
            // Only the Java type sets the column; ActiveAndroid also adds NOT NULL, UNIQUE and
            // foreign keys from Column.
            String sqlType = t == String.class || t.isEnum() ? "TEXT"
                    : t == double.class || t == Double.class ? "REAL" : "INTEGER";
            sql.append(", \"").append(column(field)).append("\" ").append(sqlType);
        }
        return sql.append(")").toString();
    }

    /**
     * The value a field or query argument is stored as: null, a Long, a Double or a String.
     */
    static Object toSql(Object value) {
        if (value instanceof Model) return ((Model) value).getId();
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Boolean) return (Boolean) value ? 1L : 0L;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        return value == null ? null : value.toString();
    }

    static void put(ContentValues values, String column, Object value) {
        column = "\"" + column + "\"";
        Object v = toSql(value);
        if (v == null) values.putNull(column);
        else if (v instanceof Long) values.put(column, (Long) v);
        else if (v instanceof Double) values.put(column, (Double) v);
        else values.put(column, (String) v);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object read(Cursor cursor, int index, Class<?> t) {
        if (t == String.class) return cursor.getString(index);
        if (t == int.class || t == Integer.class) return cursor.getInt(index);
        if (t == long.class || t == Long.class) return cursor.getLong(index);
        if (t == double.class || t == Double.class) return cursor.getDouble(index);
        if (t == boolean.class || t == Boolean.class) return cursor.getLong(index) != 0;
        if (t == Date.class) return new Date(cursor.getLong(index));
        if (t.isEnum()) return Enum.valueOf((Class) t, cursor.getString(index));
        if (Model.class.isAssignableFrom(t)) return Model.load((Class) t, cursor.getLong(index));
        // Custom types throw; ActiveAndroid maps them through its type serializers.
        throw new IllegalArgumentException("Unsupported column type " + t.getName());
    }
}
