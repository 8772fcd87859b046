// Stand-in for ActiveAndroid's Delete query: a small working replacement over android.database.sqlite.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query whose execute() deletes the rows it matches.
 */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
