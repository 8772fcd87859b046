/*
 * Holds one page of items of type T with an end flag, both fixed in the constructor.
 */
package restmodule.models;

import java.util.List;

public class Pagination<T> {
    private final List<T> data;
    private final boolean end;

    public Pagination(List<T> data, boolean end) {
        this.data = data;
        this.end = end;
    }

    public List<T> getData() {
        return data;
    }

    public boolean isEnd() {
        return end;
    }
}
