// Stands in for the LitePal library's DataSupport: the app's database rows, stored in SQLite.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A row class extending this is stored in a table named by its simple class name, created on
 * first use. Each non-static field of a supported type (int, long, short, byte, boolean and
 * their boxes as INTEGER; float, double as REAL; String as TEXT) is a column of the field's
 * name; other field types are not stored. The key column is {@code id} INTEGER PRIMARY KEY
 * AUTOINCREMENT: a field named id in the row class is that column, filled on save and load
 * and never written by save or update. Errors from SQLite propagate, except in save(), which
 * returns false.
 */
public abstract class DataSupport {

    private static final String TAG = "DataSupport";
    private static final String DATABASE_NAME = "litepal.db";
    private static final String ID = "id";

    private static final Object sLock = new Object();
    private static Context sHelperContext;
    private static SQLiteOpenHelper sHelper;
    /** Tables known to exist in sHelper's database. */
    private static final Set<String> sTables = new HashSet<>();

    /** The row's id, 0 until it is saved or loaded. */
    private long baseObjId;

    /**
     * Inserts this object as a new row and fills its id, or, when it already has an id,
     * writes every column back to that row. Returns false if SQLite refused.
     */
    public boolean save() {
        Class<?> modelClass = getClass();
        SQLiteDatabase db = getDatabase(modelClass);
        ContentValues values = new ContentValues();
        for (Field field : columnFields(modelClass)) {
            putValue(values, field, getValue(field, this));
        }
        try {
            if (baseObjId > 0) {
                db.update(tableName(modelClass), values, ID + " = ?",
                        new String[]{String.valueOf(baseObjId)});
            } else {
                long id = db.insertOrThrow(tableName(modelClass), ID, values);
                assignId(this, id);
            }
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "save failed", e);
            return false;
        }
    }

    /**
     * Updates the row with this id from the fields of this object whose value differs from the
     * value the same field has in a new instance (made with the no-arg constructor); other
     * columns keep their stored values. Returns the number of rows changed.
     */
    public int update(long id) {
        Class<?> modelClass = getClass();
        Object fresh = newInstance(modelClass);
        ContentValues values = new ContentValues();
        for (Field field : columnFields(modelClass)) {
            Object value = getValue(field, this);
            Object initial = getValue(field, fresh);
            if (value == null ? initial != null : !value.equals(initial)) {
                putValue(values, field, value);
            }
        }
        if (values.size() == 0) {
            return 0;
        }
        return getDatabase(modelClass).update(tableName(modelClass), values, ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Every row of the class, in id order.
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, ID);
    }

    /**
     * Deletes the row with this id; returns the number of rows deleted.
     */
    public static int delete(Class<?> modelClass, long id) {
        return getDatabase(modelClass).delete(tableName(modelClass), ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Deletes every row, or with conditions the rows matching conditions[0] (a where clause
     * with ? placeholders) bound to the remaining strings. Returns the number deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return getDatabase(modelClass).delete(tableName(modelClass), whereClause(conditions),
                whereArgs(conditions));
    }

    /**
     * Sets the given columns on every row, or on the rows matching the conditions (as in
     * deleteAll). Returns the number of rows changed.
     */
    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return getDatabase(modelClass).update(tableName(modelClass), values,
                whereClause(conditions), whereArgs(conditions));
    }

    /**
     * Starts a query restricted to conditions[0] bound to the remaining strings.
     */
    public static ClusterQuery where(String... conditions) {
        ClusterQuery query = new ClusterQuery();
        query.mConditions = conditions;
        return query;
    }

    /**
     * Starts a query ordered by this ORDER BY clause.
     */
    public static ClusterQuery order(String column) {
        return new ClusterQuery().order(column);
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy) {
        List<Field> fields = columnFields(modelClass);
        Field idField = idField(modelClass);
        List<T> rows = new ArrayList<>();
        Cursor cursor = getDatabase(modelClass).query(tableName(modelClass), null,
                whereClause(conditions), whereArgs(conditions), null, null, orderBy);
        try {
            int idColumn = cursor.getColumnIndexOrThrow(ID);
            while (cursor.moveToNext()) {
                T row = newInstance(modelClass);
                for (Field field : fields) {
                    int column = cursor.getColumnIndex(field.getName());
                    if (column >= 0) {
                        readValue(cursor, column, field, row);
                    }
                }
                long id = cursor.getLong(idColumn);
                ((DataSupport) row).baseObjId = id;
                if (idField != null) {
                    setIdField(idField, row, id);
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * The database of the current LitePalApplication, with the table of modelClass created if
     * it is not there yet. A new application context gets a new helper.
     */
    private static SQLiteDatabase getDatabase(Class<?> modelClass) {
        synchronized (sLock) {
            Context context = LitePalApplication.getContext();
            if (sHelper == null || sHelperContext != context) {
                sHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                };
                sHelperContext = context;
                sTables.clear();
            }
            SQLiteDatabase db = sHelper.getWritableDatabase();
            String table = tableName(modelClass);
            if (!sTables.contains(table)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                        .append(table).append(" (").append(ID)
                        .append(" INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : columnFields(modelClass)) {
                    sql.append(", ").append(field.getName()).append(' ')
                            .append(columnType(field.getType()));
                }
                db.execSQL(sql.append(')').toString());
                sTables.add(table);
            }
            return db;
        }
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    private static String whereClause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] whereArgs(String[] conditions) {
        if (conditions == null || conditions.length < 2) {
            return null;
        }
        return Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** The SQL type of a stored field type, or null if such fields are not stored. */
    private static String columnType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class
                || type == Byte.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class
                || type == Double.class) {
            return "REAL";
        }
        if (type == String.class) {
            return "TEXT";
        }
        return null;
    }

    /** The row class's own fields that are columns: not static, not id, of a stored type. */
    private static List<Field> columnFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                    || field.getName().equalsIgnoreCase(ID)
                    || columnType(field.getType()) == null) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    /** The row class's own id field, or null if it has none. */
    private static Field idField(Class<?> modelClass) {
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                    && field.getName().equalsIgnoreCase(ID)) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    private static void assignId(DataSupport row, long id) {
        row.baseObjId = id;
        Field idField = idField(row.getClass());
        if (idField != null) {
            setIdField(idField, row, id);
        }
    }

    private static void setIdField(Field idField, Object row, long id) {
        Class<?> type = idField.getType();
        try {
            if (type == int.class || type == Integer.class) {
                idField.set(row, (int) id);
            } else if (type == long.class || type == Long.class) {
                idField.set(row, id);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T newInstance(Class<T> modelClass) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(modelClass.getName() + " needs a no-arg constructor", e);
        }
    }

    private static Object getValue(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putValue(ContentValues values, Field field, Object value) {
        String name = field.getName();
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(name, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(name, ((Number) value).longValue());
        } else {
            values.put(name, value.toString());
        }
    }

    private static void readValue(Cursor cursor, int column, Field field, Object row) {
        Class<?> type = field.getType();
        if (cursor.isNull(column)) {
            if (!type.isPrimitive()) {
                setValue(field, row, null);
            }
            return;
        }
        Object value;
        if (type == int.class || type == Integer.class) {
            value = cursor.getInt(column);
        } else if (type == long.class || type == Long.class) {
            value = cursor.getLong(column);
        } else if (type == short.class || type == Short.class) {
            value = cursor.getShort(column);
        } else if (type == byte.class || type == Byte.class) {
            value = (byte) cursor.getInt(column);
        } else if (type == boolean.class || type == Boolean.class) {
            value = cursor.getInt(column) != 0;
        } else if (type == float.class || type == Float.class) {
            value = cursor.getFloat(column);
        } else if (type == double.class || type == Double.class) {
            value = cursor.getDouble(column);
        } else {
            value = cursor.getString(column);
        }
        setValue(field, row, value);
    }

    private static void setValue(Field field, Object row, Object value) {
        try {
            field.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
