/*
 * Builds SQL statement text by string concatenation. Bracket-quoted column names and literal
 * values rendered by obj2sql feed the INSERT and UPDATE builders, and the join helpers produce
 * JOIN ... ON clauses. The SQL wrapper marks a fragment as raw SQL, so obj2sql embeds it unquoted
 * instead of as a string literal; SHA512 uses this to put a T-SQL HASHBYTES call in as a value.
 */
package com.torbemex.dbi;

import com.torbemex.utilities.TIME;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;

public class SQL {

    /**
     * A shared formatter that obj2sql uses to render Date values as quoted literals.
     */
    public static SimpleDateFormat DF_TST = TIME.SDF_ISOTS;

    public static SQL SQL(String sql) {
        return new SQL(sql);
    }

    public final String sql;

    public SQL(String sql) {
        this.sql = sql;
    }

    public String toString() {
        return sql;
    }

    // --------------- [ INSERT / UPDATE ] ---------------

    public static String insertColumnsList(Map<String, Object> map) {
        StringJoiner sj = new StringJoiner(",");

        // Each key is wrapped in brackets with any ] doubled, so the key a]b becomes [a]]b].
        map.keySet().forEach(field -> sj.add("[" + field.replace("]", "]]") + "]"));

        return sj.toString();
    }

    public static String insertValuesList(Map<String, Object> map) {
        StringJoiner sj = new StringJoiner(",");

        map.keySet().forEach(field -> sj.add(obj2sql(map.get(field))));

        return sj.toString();
    }

    public static String updateSetList(Map<String, Object> map) {
        StringJoiner sj = new StringJoiner(",");

        map.keySet().forEach(field -> sj.add("[" + field.replace("]", "]]") + "] = " + obj2sql(map.get(field))));

        return sj.toString();
    }

    /**
     * The column list and the value list each walk the map's keys separately, so they line up only
     * if the map keeps the same iteration order and does not change between the two calls. The
     * table name is inserted verbatim.
     */
    public static String insertSql(String table, Map<String, Object> map) {
        return "INSERT INTO " + table + "("
                + insertColumnsList(map)
                + ") VALUES("
                + insertValuesList(map) + ");";
    }

    /**
     * table and where are inserted verbatim, so the caller writes the condition. For example,
     * updateSql("t", "[id] = 5", map) yields UPDATE t SET ... WHERE [id] = 5;
     */
    public static String updateSql(String table, String where, Map<String, Object> map) {
        return "UPDATE " + table + " SET "
                + updateSetList(map) + " WHERE "
                + where + ";";
    }

    /**
     * The checks run in order. null and JsonNull become null, a Date is formatted and quoted, a
     * Number prints as is, a Boolean becomes 1 or 0, and SQL passes its text unquoted. Anything
     * else is quoted via toString, with single quotes doubled, so O'Neil becomes 'O''Neil'.
     */
    public static String obj2sql(Object value) {
        if (value == null || (value instanceof JsonNull)) {
            return "null";
        } else if (value instanceof Date) {
            return "'" + DF_TST.format(value) + "'";
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof SQL) {
            return ((SQL) value).sql;
        } else if (value instanceof JsonPrimitive) {
            if (((JsonPrimitive) value).isString()) {
                return "'" + ((JsonPrimitive) value).getAsString().replaceAll("'", "''") + "'";
            } else if (((JsonPrimitive) value).isBoolean()) {
                return ((JsonPrimitive) value).getAsBoolean() ? "1" : "0";
            } else {
                // Numeric JsonPrimitive values are written unquoted.
                return ((JsonPrimitive) value).getAsString();
            }
        } else {
            return "'" + value.toString().replaceAll("'", "''") + "'";
        }
    }

    public static SQL SHA512(Object value) {
        return new SQL("HASHBYTES('SHA2_512'," + obj2sql(value) + ")");
    }

    // --------------- [ JOIN ] ---------------

    private static String join(String source1, String source2, String field1, String field2, String type) {
        // For example, leftJoin("a", "b", "id") gives a LEFT JOIN b ON a.id = b.id, while a null
        // type yields a plain JOIN.
        return source1 + (type != null ? " "+type : "") + " JOIN " + source2 + " ON " + source1 + "." + field1 + " = " + source2 + "." + field2;
    }

    public static String innerJoin(String source1, String source2, String field1, String field2) {
        return join(source1, source2, field1, field2, null);
    }

    public static String leftJoin(String source1, String source2, String field1, String field2) {
        return join(source1, source2, field1, field2, "LEFT");
    }

    public static String rightJoin(String source1, String source2, String field1, String field2) {
        return join(source1, source2, field1, field2, "RIGHT");
    }

    public static String outerJoin(String source1, String source2, String field1, String field2) {
        return join(source1, source2, field1, field2, "FULL");
    }

    public static String innerJoin(String source1, String source2, String field) {
        return innerJoin(source1, source2, field, field);
    }

    public static String leftJoin(String source1, String source2, String field) {
        return leftJoin(source1, source2, field, field);
    }

    public static String rightJoin(String source1, String source2, String field) {
        return rightJoin(source1, source2, field, field);
    }

    public static String outerJoin(String source1, String source2, String field) {
        return outerJoin(source1, source2, field, field);
    }
}
