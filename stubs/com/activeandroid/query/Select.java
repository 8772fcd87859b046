// Stand-in for ActiveAndroid's Select query: a small working replacement over android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query that reads whole rows of a model's table.
 */
public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
