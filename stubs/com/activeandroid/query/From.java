// Stand-in for ActiveAndroid's From query part: a small working replacement over android.database.sqlite.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on one model's table. Conditions are joined in call order (where and and with AND, or
 * with OR) and take their values as bound arguments: models by id, Dates as epoch milliseconds,
 * enums by name, booleans as 1/0.
 */
public final class From {
    private final Class<? extends Model> table;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> arguments = new ArrayList<>();
    private String orderBy;
    private Integer limit;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        return and(clause, args);
    }

    public From and(String clause, Object... args) {
        return condition(" AND ", clause, args);
    }

    public From or(String clause, Object... args) {
        return condition(" OR ", clause, args);
    }

    private From condition(String join, String clause, Object... args) {
        if (where.length() > 0) {
            where.append(join);
        }
        where.append(clause);
        for (Object arg : args) {
            arguments.add(arg);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Always a SELECT, even for a Delete.
     */
    public String toSql() {
        return build("*");
    }

    private String build(String columns) {
        return "SELECT " + columns + " FROM \"" + Cache.getTableName(table) + "\""
                + (where.length() > 0 ? " WHERE " + where : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "")
                + (limit != null ? " LIMIT " + limit : "");
    }

    /**
     * The matching models; for a Delete they are deleted, and returned.
     */
    public <T extends Model> List<T> execute() {
        // A Delete loads its rows and deletes each model, returning them; ActiveAndroid runs one
        // DELETE and returns null.
        List<T> models = Cache.toModels(table, Cache.query(toSql(), arguments));
        if (delete) {
            for (Model model : models) {
                model.delete();
            }
        }
        return models;
    }

    /**
     * The first matching model, or null.
     */
    public <T extends Model> T executeSingle() {
        limit = 1;
        List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }

    public int count() {
        Cursor cursor = Cache.query(build("COUNT(*)"), arguments);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
