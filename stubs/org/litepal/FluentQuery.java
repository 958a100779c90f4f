// Part of the stand-in for LitePal (org.litepal): a query built by where() and order().
package org.litepal;

import java.util.Arrays;
import java.util.List;

public class FluentQuery {
    private String where;
    private String[] args;
    private String order;

    public FluentQuery where(String... conditions) {
        where = conditions[0];
        args = Arrays.copyOfRange(conditions, 1, conditions.length);
        return this;
    }

    public FluentQuery order(String column) {
        order = column;
        return this;
    }

    /** All matching rows, as a java.util.ArrayList. */
    public <T> List<T> find(Class<T> modelClass) {
        return Mapping.query(modelClass, where, args, order, null);
    }

    /** The first matching row, or null when none matches. */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = Mapping.query(modelClass, where, args, order, "1");
        return list.isEmpty() ? null : list.get(0);
    }
}
