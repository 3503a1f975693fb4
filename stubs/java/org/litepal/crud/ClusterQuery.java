/*
 * Stand-in for LitePal's query builder (not served by the registries): where(...).order(...)
 * .find(Class) as a parameterised SELECT on the class's table.
 */
package org.litepal.crud;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only where, order and find are imitated here; LitePal's ClusterQuery also offers select, limit
 * and offset.
 */
public class ClusterQuery {
    private final String[] conditions;
    private String orderBy;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public ClusterQuery order(String column) {
        orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        String selection = conditions == null || conditions.length == 0 ? null : conditions[0];
        String[] args = conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
        List<T> list = new ArrayList<>();
        try (Cursor cursor = DataSupport.table(modelClass).query(modelClass.getSimpleName(), null,
                selection, args, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                T model = modelClass.newInstance();
                DataSupport.read(cursor, model);
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }
}
