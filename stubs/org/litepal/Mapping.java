// Part of the stand-in for LitePal (org.litepal): maps model classes to tables by reflection.
// A model's table is named as its class, with an autoincrement id column and one column per
// declared String, Int, Long or ByteArray field, named as the field.
package org.litepal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps model classes to SQLite tables by reflection: fields() picks the mapped fields that
 * createSql, values, insert, update and query all use, and every read or write goes through db,
 * which LitePal.initialize must set first.
 */
public final class Mapping {
    static SQLiteDatabase db;

    static String table(Class<?> c) {
        return c.getSimpleName();
    }

    /**
     * Only String, int, long, byte[] and the boxed Integer and Long get a column; fields() skips
     * every other type, whereas LitePal also stores boolean, float, double and Date fields.
     */
    private static String type(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class) return "INTEGER";
        return t == byte[].class ? "BLOB" : null;
    }

    /** Mapped fields of the model and its superclasses below LitePalSupport. */
    private static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<>();
        for (; c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || type(f.getType()) == null) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    static String createSql(Class<?> c) {
        // IF NOT EXISTS leaves an existing table unchanged, so a field added to a model gets no
        // column here, unlike LitePal, which alters its tables when the version in litepal.xml
        // rises.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(c) + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(c)) {
            if (!f.getName().equals("id")) sql.append(", ").append(f.getName()).append(' ').append(type(f.getType()));
        }
        return sql.append(')').toString();
    }

    /** Every mapped field but id. */
    private static ContentValues values(Object model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field f : fields(model.getClass())) {
            String name = f.getName();
            if (name.equals("id")) continue;
            Object v = f.get(model);
            if (v == null) values.putNull(name);
            else if (v instanceof String) values.put(name, (String) v);
            else if (v instanceof byte[]) values.put(name, (byte[]) v);
            else values.put(name, ((Number) v).longValue());
        }
        return values;
    }

    /** Inserts the model as a new row and writes the row id into its id field. */
    public static boolean insert(Object model) {
        try {
            long id = db.insert(table(model.getClass()), null, values(model));
            if (id == -1) return false;
            for (Field f : fields(model.getClass())) {
                if (!f.getName().equals("id")) continue;
                if (f.getType() == int.class || f.getType() == Integer.class) f.set(model, (int) id);
                else f.set(model, id);
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the model's fields into row id; returns the number of rows changed. */
    public static int update(Object model, long id) {
        try {
            return db.update(table(model.getClass()), values(model), "id = ?", new String[]{String.valueOf(id)});
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> List<T> query(Class<T> c, String where, String[] args, String order, String limit) {
        List<T> list = new ArrayList<>();
        List<Field> fields = fields(c);
        try (Cursor cursor = db.query(table(c), null, where, args, null, null, order, limit)) {
            while (cursor.moveToNext()) {
                T model = c.getDeclaredConstructor().newInstance();
                for (Field f : fields) {
                    int i = cursor.getColumnIndexOrThrow(f.getName());
                    Class<?> t = f.getType();
                    if (cursor.isNull(i)) {
                        if (!t.isPrimitive()) f.set(model, null);
                    } else if (t == String.class) f.set(model, cursor.getString(i));
                    else if (t == byte[].class) f.set(model, cursor.getBlob(i));
                    else if (t == int.class || t == Integer.class) f.set(model, cursor.getInt(i));
                    else f.set(model, cursor.getLong(i));
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }
}
