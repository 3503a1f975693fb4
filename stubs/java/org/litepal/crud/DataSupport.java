/*
 * Stand-in for LitePal's DataSupport (not served by the registries): each subclass is a table
 * named after the class, one column per field (int, long, float, double, boolean, String), with
 * the field "id" as the row id. Values always go to SQLite as parameters.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataSupport {
    private static final Set<Class<?>> created = new HashSet<>();
    private static SQLiteDatabase createdIn;

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static <T> T find(Class<T> modelClass, long id) {
        List<T> list = where("id = ?", String.valueOf(id)).find(modelClass);
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean save() {
        SQLiteDatabase db = table(getClass());
        long rowId = db.insert(getClass().getSimpleName(), null, values(this));
        if (rowId == -1) return false;
        try {
            Field id = getClass().getDeclaredField("id");
            id.setAccessible(true);
            id.setLong(this, rowId);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Every field is written, defaults included, whereas LitePal's update(id) skips fields left at
     * default values unless setToDefault names them.
     */
    public int update(long id) {
        return table(getClass()).update(getClass().getSimpleName(), values(this), "id = ?",
                new String[]{String.valueOf(id)});
    }

    static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<>();
        for (; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == float.class || t == double.class) return "REAL";
        return "INTEGER";
    }

    /**
     * Tables are made here on first use from the class's fields, whereas LitePal builds them from
     * the mapping list in its configuration.
     */
    static synchronized SQLiteDatabase table(Class<?> c) {
        SQLiteDatabase db = LitePal.getDatabase();
        if (db != createdIn) {
            created.clear();
            createdIn = db;
        }
        if (created.add(c)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + c.getSimpleName()
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields(c)) {
                if (!f.getName().equals("id")) sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    private static ContentValues values(Object model) {
        ContentValues cv = new ContentValues();
        try {
            for (Field f : fields(model.getClass())) {
                if (f.getName().equals("id")) continue;
                Object v = f.get(model);
                if (v == null) cv.putNull(f.getName());
                else if (v instanceof Boolean) cv.put(f.getName(), (Boolean) v ? 1 : 0);
                else if (v instanceof Number) cv.put(f.getName(), v.toString());
                else cv.put(f.getName(), v.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return cv;
    }

    static void read(Cursor cursor, Object model) throws IllegalAccessException {
        for (Field f : fields(model.getClass())) {
            int i = cursor.getColumnIndex(f.getName());
            if (i < 0 || cursor.isNull(i)) continue;
            Class<?> t = f.getType();
            if (t == String.class) f.set(model, cursor.getString(i));
            else if (t == int.class) f.setInt(model, cursor.getInt(i));
            else if (t == long.class) f.setLong(model, cursor.getLong(i));
            else if (t == float.class) f.setFloat(model, cursor.getFloat(i));
            else if (t == double.class) f.setDouble(model, cursor.getDouble(i));
            else if (t == boolean.class) f.setBoolean(model, cursor.getInt(i) != 0);
        }
    }
}
