/*
 * Describes one result or table column (its label, type, size, keys and flags) and converts it to
 * and from Gson JSON. A column is built by one of the constructors and then adjusted with chained
 * setters. A SUBRS column nests further column descriptions in subInfo, and toJson recurses into
 * them using the parent's JSON mode. Two columns count as equal when they produce the same JSON.
 */
package com.torbemex.dbi;

import com.torbemex.utilities.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;

public class ColumnInfo implements JSON.Jsonable, Serializable {

    public String label;

    public DbResult.ColumnType type;
    public Integer position;    // [0], [1], [2], ...

    public String name;

    public Integer size;    // 5
    public Integer precision;   // 2

    public Short pk;    // 1
    public Boolean identity;
    public Boolean nullable;
    public Boolean computed;

    public String defValue;
    public String table;

    public ColumnInfo[] subInfo;

    public ColumnInfo subInfo(ColumnInfo[] subInfo) {
        this.subInfo = subInfo;
        return this;
    }

    public ColumnInfo() {

    }

    /**
     * Makes a shallow copy: the subInfo array is shared with the source rather than copied.
     * jsonMode is not carried over, so the copy starts with a fresh JsonMode.
     */
    public ColumnInfo(ColumnInfo column) {
        label = column.label;
        type = column.type;
        position = column.position;
        name = column.name;
        size = column.size;
        precision = column.precision;
        pk = column.pk;
        identity = column.identity;
        computed = column.computed;
        nullable = column.nullable;
        defValue = column.defValue;
        table = column.table;
        subInfo = column.subInfo;
    }

    /**
     * Turns a textual type name into the enum, and sets only label, not name. For example, "bigint
     * identity" becomes "BIGINT_IDENTITY", which sets identity to true and resolves to BIGINT;
     * without that suffix, identity stays null. Enum.valueOf throws IllegalArgumentException when
     * the cleaned name matches no constant.
     */
    public ColumnInfo(String name, String type, Integer size, Integer precision) {
        label = name;

        this.size = size;
        this.precision = precision;

        type = type.toUpperCase().replace(" ", "_");

        if (type.contains("_IDENTITY")) {
            identity = true;
            type = type.replace("_IDENTITY", "");
        }

        this.type = Enum.valueOf(DbResult.ColumnType.class, type.toUpperCase());
    }

    public ColumnInfo(String name, DbResult.ColumnType type) {
        label = name;
        this.name = name;
        this.type = type;
    }

    public ColumnInfo(JsonObject json) {
        label = JSON.getString(json, "label");
        type = JSON.getEnum(DbResult.ColumnType.class, json, "type");
        position = JSON.getInteger(json, "position");
        name = JSON.getString(json, "name");
        size = JSON.getInteger(json, "size");
        precision = JSON.getInteger(json, "precision");
        pk = JSON.getShort(json, "pk");
        identity = JSON.getBoolean(json, "identity");
        computed = JSON.getBoolean(json, "computed");
        nullable = JSON.getBoolean(json, "nullable");
        defValue = JSON.getString(json, "defValue");
        table = JSON.getString(json, "table");
    }

    /**
     * Builds a SUBRS column that holds nested columns, with both name and label set to label.
     */
    public ColumnInfo(String label, ColumnInfo[] subInfo) {
        this.label = label;
        name = label;
        type = DbResult.ColumnType.SUBRS;
        this.subInfo = subInfo;
    }

    /**
     * The unchecked cast lets a subclass chain these setters and keep its own type. If the
     * caller's expected type is not the object's real class, the cast fails with
     * ClassCastException at the call site.
     */
    public <T extends ColumnInfo> T position(Integer position) {
        this.position = position;
        return (T) this;
    }

    public <T extends ColumnInfo> T pk(Short pk) {
        this.pk = pk;
        return (T) this;
    }

    public <T extends ColumnInfo> T identity(Boolean identity) {
        this.identity = identity;
        return (T) this;
    }

    public <T extends ColumnInfo> T identity() {
        return identity(true);
    }

    public <T extends ColumnInfo> T nullable(Boolean nullable) {
        this.nullable = nullable;
        return (T) this;
    }

    public <T extends ColumnInfo> T nullable() {
        return nullable(true);
    }

    public <T extends ColumnInfo> T computed(Boolean computed) {
        this.computed = computed;
        return (T) this;
    }

    public <T extends ColumnInfo> T defValue(String value) {
        defValue = value;
        return (T) this;
    }

    /**
     * These predicates group enum constants into families. A null type matches none of them, so
     * each predicate returns false.
     */
    public boolean isInteger() {
        return type == DbResult.ColumnType.INT
                || type == DbResult.ColumnType.INTEGER
                || type == DbResult.ColumnType.SMALLINT
                || type == DbResult.ColumnType.TINYINT;
    }

    public boolean isBiginteger() {
        return type == DbResult.ColumnType.BIGINT
                || type == DbResult.ColumnType.BIGINT_UNSIGNED;
    }

    public boolean isReal() {
        return type == DbResult.ColumnType.FLOAT
                || type == DbResult.ColumnType.REAL
                || type == DbResult.ColumnType.NUMERIC
                || type == DbResult.ColumnType.DECIMAL
                || type == DbResult.ColumnType.CURRENCY;
    }

    public boolean isBit() {
        return type == DbResult.ColumnType.BIT
                || type == DbResult.ColumnType.BOOLEAN;
    }

    public boolean isTime() {
        return type == DbResult.ColumnType.DATETIME
                || type == DbResult.ColumnType.SMALLDATETIME
                || type == DbResult.ColumnType.TIMESTAMP;
    }

    public String toString() {
        return toJson().toString();
    }

    /**
     * Compares the JSON each side produces, so fields the current JSON mode leaves out are
     * ignored. Returns false if either side is null, including when both are.
     */
    public static boolean equals(ColumnInfo ci1, ColumnInfo ci2) {
        return ci1 != null && ci2 != null && ci1.toJson().equals(ci2.toJson());
    }

    /**
     * Compares element pairs in array order. Arrays of different lengths are unequal, and each
     * pair follows the single-column rule.
     */
    public static boolean equals(ColumnInfo[] cis1, ColumnInfo[] cis2) {
        if (cis1.length != cis2.length) {
            return false;
        }

        for (int i = 0; i < cis1.length; i++) {
            if (!equals(cis1[i], cis2[i])) {
                return false;
            }
        }

        return true;
    }

    private JsonMode jsonMode = new JsonMode();
    /**
     * The argument must really be a JsonMode, or the cast throws ClassCastException.
     */
    public ColumnInfo jsonMode(JSON.JsonableMode jsonMode) {
        this.jsonMode = (JsonMode) jsonMode;
        return this;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();

        json.addProperty("label", label);
        json.addProperty("name", name);

        // Only COMPLETE mode writes the type and the remaining attributes. Otherwise the object
        // carries just label, name and any subInfo.
        if (jsonMode.columnsMode == JsonMode.ColumnsMode.COMPLETE) {
            json.addProperty("type", type.toString());
            json.addProperty("position", position);

            json.addProperty("size", size);
            json.addProperty("precision", precision);

            json.addProperty("pk", pk);

            json.addProperty("identity", identity);
            json.addProperty("nullable", nullable);
            json.addProperty("computed", computed);

            json.addProperty("defValue", defValue);
            json.addProperty("table", table);
        }

        if (subInfo != null) {
            JsonArray jsonSubInfo = new JsonArray();
            for (ColumnInfo info : subInfo) {
                // Each nested column's jsonMode is replaced by this one before serializing, so the
                // children keep the new mode after the call.
                jsonSubInfo.add(info.jsonMode(jsonMode).toJson());
            }
            json.add("subInfo", jsonSubInfo);
        }

        return json;
    }
}
