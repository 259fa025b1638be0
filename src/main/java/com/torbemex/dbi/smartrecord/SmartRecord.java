/*
 * Fills a subclass's annotated fields from one row of a DbResult by reflection. init visits each
 * field carrying a RecordField annotation whose read flag is set, and names its column by the
 * annotation's sql value or, when that is empty, by the field name. value then picks the typed
 * getter from the field's declared type; token-list fields use getTokens instead.
 */
package com.torbemex.dbi.smartrecord;

import com.torbemex.dbi.DbResult;
import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

public abstract class SmartRecord {

    public <T extends SmartRecord> T init(DbResult dbr) {
        return init(0, dbr);
    }

    public <T extends SmartRecord> T init(int row, DbResult dbr) {
        // Walking up the superclasses picks up fields declared in intermediate record classes;
        // getDeclaredFields alone would see only the concrete class's own.
        for (Class<?> clazz = getClass(); clazz != SmartRecord.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                final RecordField recordField = field.getAnnotation(RecordField.class);
                if (recordField == null || !recordField.read()) {
                    continue;
                }
                final String column = recordField.sql().isEmpty() ? field.getName() : recordField.sql();
                // Columns absent from the result are skipped, leaving the field's current value;
                // matching is by exact, case-sensitive label.
                if (Arrays.stream(dbr.columnInfos).noneMatch(info -> column.equals(info.label))) {
                    continue;
                }
                final Object value = recordField.tokenslist() ? dbr.getTokens(row, column) : value(row, dbr, column, field.getType());
                // A null cannot be stored in a primitive field, so a null read for an int field
                // keeps its old value instead of making field.set throw.
                if (value != null || !field.getType().isPrimitive()) {
                    try {
                        field.setAccessible(true);
                        field.set(this, value);
                    } catch (IllegalAccessException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        // The cast is unchecked, so a mismatched target type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) this;
    }

    /**
     * Boxed and primitive types share one getter; any type matching no branch falls back to the
     * untyped get.
     */
    private static Object value(int row, DbResult dbr, String column, Class<?> type) {
        if (type == String.class) {
            return dbr.getString(row, column);
        } else if (type == Integer.class || type == int.class) {
            return dbr.getInteger(row, column);
        } else if (type == Long.class || type == long.class) {
            return dbr.getLong(row, column);
        } else if (type == Short.class || type == short.class) {
            return dbr.getShort(row, column);
        } else if (type == Double.class || type == double.class) {
            return dbr.getDouble(row, column);
        } else if (type == Float.class || type == float.class) {
            return dbr.getFloat(row, column);
        } else if (type == Boolean.class || type == boolean.class) {
            return dbr.getBoolean(row, column);
        } else if (type == BigDecimal.class) {
            return dbr.getBigDecimal(row, column);
        } else if (type == BigInteger.class) {
            return dbr.getBigInteger(row, column);
        } else if (type == Date.class) {
            return dbr.getDate(row, column);
        } else if (type.isEnum()) {
            return dbr.getEnum(row, column, (Class) type);
        } else if (JsonElement.class.isAssignableFrom(type)) {
            return dbr.getJson(row, column);
        }
        return dbr.get(row, column);
    }
}
