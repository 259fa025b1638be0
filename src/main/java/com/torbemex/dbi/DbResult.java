/*
 * Holds the outcome of one database statement in memory: either a grid of rows, with values in a
 * two-dimensional Object array, column metadata in columnInfos and a label-to-index map, or a
 * single update count. A result is filled eagerly from a JDBC ResultSet, rebuilt from the JSON
 * shape that toJson writes in COMPLETE mode, or assembled from Record rows of other results. Typed
 * getters resolve a label through getColPos, then cast or convert the stored object. The inner
 * Record class is a row view that delegates to those getters and also renders SQL text through
 * SQL.obj2sql. Iteration, streams and the list and map builders all hand out Record views over the
 * shared records array, so set, append and addSubResultSet change what every existing view sees.
 */
package com.torbemex.dbi;

import com.torbemex.dbi.smartrecord.SmartRecord;
import com.torbemex.utilities.ALGO;
import com.torbemex.utilities.JSON;
import com.torbemex.utilities.TIME;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class DbResult implements JSON.Jsonable, Serializable, Iterable<DbResult.Record> {

    protected final static long serialVersionUID = 666L;
    public static boolean compactString = true;

    /**
     * RESULTSET means records and columnInfos carry the data; UPDATECOUNT means only
     * updateCountValue matters, and the JSON writers emit a "value" key instead of rows.
     */
    public enum ResultType {
        RESULTSET, UPDATECOUNT
    }

    /**
     * The switches in the JSON constructor and in Record.toJsonArray and toJsonObject group these
     * constants; any constant not named in a switch goes to its default branch and is handled as
     * text. SUBRS is the type given to a column whose cells hold nested DbResult objects.
     */
    public enum ColumnType {    // SUPPORTED DATA TYPES IN DB-TABLES (DBi QUERIES)
        TINYINT, INT, BIGINT, SMALLINT, BIGINT_UNSIGNED, INTEGER,
        FLOAT, DOUBLE, REAL,
        NUMERIC, DECIMAL, CURRENCY, MONEY, DOUBLE_PRECISION,
        DATE, TIME, DATETIME, SMALLDATETIME, TIMESTAMP,
        VARCHAR, CHAR, NVARCHAR, NCHAR, TEXT, NTEXT, LONGCHAR, BLOB_SUB_TYPE_1,
        BOOLEAN, BIT,
        XML, UNIQUEIDENTIFIER,
        VARBINARY, BINARY, IMAGE, SUBRS, JSON, NULL, VOID, NONE
    }

    final public ResultType type;
    /**
     * colsCount and rowsCount are kept apart from the arrays; colsCount must stay equal to
     * columnInfos.length, and addSubResultSet raises both together.
     */
    int colsCount;
    int rowsCount;
    public ColumnInfo[] columnInfos;
    /**
     * Filled by every RESULTSET constructor from the column labels. With duplicate labels the
     * later column overwrites the earlier entry, so getColPos returns the last index for that
     * label. Lookups are exact and case-sensitive.
     */
    private Map<String, Integer> columnPositions = new HashMap<>();
    /**
     * Indexed as records[row][column], in the same column order as columnInfos. Rows are plain
     * arrays that Record views and derived results may share.
     */
    public Object[][] records;
    public int updateCountValue;

    /**
     * Leaves both counts at zero and columnInfos, records and columnPositions empty or null;
     * callers set updateCountValue or the public arrays themselves.
     */
    public DbResult(final ResultType resultType) {
        this.type = resultType;
    }

    /**
     * Reads every row at once and leaves the cursor after the last row; the ResultSet is not
     * closed here. Each cell keeps the Java object the driver returns, so its class depends on the
     * driver and the column type.
     */
    public DbResult(final ResultSet resultSet) throws SQLException {
        this.type = ResultType.RESULTSET;
        this.colsCount = resultSet.getMetaData().getColumnCount();
        this.rowsCount = 0;
        // Column metadata comes from A_DataBaseInterface.getColumnInfo; the label map below is
        // built from it, and the row loop sizes each row by colsCount.
        this.columnInfos = A_DataBaseInterface.getColumnInfo(resultSet);
        for (int i = 0; i < columnInfos.length; i++) {
            columnPositions.put(columnInfos[i].label, i);
        }
        final ArrayList<Object[]> recordsList = new ArrayList<>();
        while (resultSet.next()) {
            rowsCount++;
            final Object[] record = new Object[colsCount];
            for (int i = 0; i < colsCount; i++) {
                // JDBC columns are numbered from 1, so array slot i reads column i + 1.
                record[i] = resultSet.getObject(i + 1);
            }
            recordsList.add(record);
        }
        // The zero-length array argument only fixes the element type; toArray allocates an array
        // of the right size.
        records = recordsList.toArray(new Object[0][]);
    }

    /**
     * Expects the keys "type", "columnCount", "rowCount", "columnInfos" and "records", with each
     * record as a JSON array in column order. That is the shape toJson writes in COMPLETE mode
     * with both counts, column infos and array-style records. Object-style records make
     * getAsJsonArray throw.
     */
    public DbResult(final JsonObject jsonResult) {
        // Enum.valueOf throws IllegalArgumentException when the "type" text is not exactly
        // RESULTSET or UPDATECOUNT.
        this.type = Enum.valueOf(ResultType.class, jsonResult.get("type").getAsString());
        if (type == ResultType.RESULTSET) {
            final JsonArray jsonRecords = jsonResult.get("records").getAsJsonArray();
            final JsonArray jsonColumnInfos = jsonResult.get("columnInfos").getAsJsonArray();
            this.colsCount = jsonResult.get("columnCount").getAsInt();
            this.rowsCount = jsonResult.get("rowCount").getAsInt();
            this.columnInfos = new ColumnInfo[colsCount];
            this.records = new Object[rowsCount][];
            for (int i = 0; i < colsCount; i++) {
                columnInfos[i] = new ColumnInfo(jsonColumnInfos.get(i).getAsJsonObject());
            }
            for (int i = 0; i < columnInfos.length; i++) {
                columnPositions.put(columnInfos[i].label, i);
            }
            for (int i = 0; i < rowsCount; i++) {
                final JsonArray jsonRecord = jsonRecords.get(i).getAsJsonArray();
                records[i] = new Object[colsCount];
                for (int j = 0; j < colsCount; j++) {
                    final JsonElement fieldValue = jsonRecord.get(j);
                    // A JSON null leaves the slot at its default null. Every other value is
                    // converted according to the declared column type, not the JSON value's own
                    // kind.
                    if (!fieldValue.isJsonNull()) {
                        switch (columnInfos[j].type) {
                            case TINYINT:
                            case SMALLINT:
                            case INT:
                                // Small integer types become Integer and wide ones become Long.
                                // Every decimal type becomes Double, so a DECIMAL cell read back
                                // from JSON reaches getBigDecimal as a Double and is converted
                                // through BigDecimal.valueOf.
                                records[i][j] = fieldValue.getAsInt();
                                break;
                            case BIGINT:
                            case BIGINT_UNSIGNED:
                            case INTEGER:
                                records[i][j] = fieldValue.getAsLong();
                                break;
                            case REAL:
                            case FLOAT:
                            case DOUBLE:
                            case NUMERIC:
                            case DECIMAL:
                            case CURRENCY:
                            case MONEY:
                            case DOUBLE_PRECISION:
                                records[i][j] = fieldValue.getAsDouble();
                                break;
                            case BIT:
                            case BOOLEAN:
                                records[i][j] = fieldValue.getAsBoolean();
                                break;
                            case BINARY:
                            case VARBINARY:
                                // Binary cells are expected as standard Base64 text, the encoding
                                // that getJsonObject(int) writes for byte arrays.
                                records[i][j] = Base64.getDecoder().decode(fieldValue.getAsString());
                                break;
                            case JSON:
                                // JSON columns keep the Gson element itself rather than its text.
                                records[i][j] = fieldValue;
                                break;
                            case DATETIME:
                            case SMALLDATETIME:
                            case TIMESTAMP:
                                // Date-time text is parsed by TIME.parse; whatever it throws on
                                // unreadable text propagates out of the constructor.
                                records[i][j] = TIME.parse(fieldValue.getAsString());
                                break;
                            default:
                                // Every type without its own branch, including DATE, TIME and the
                                // character types, keeps the JSON string unchanged.
                                records[i][j] = fieldValue.getAsString();
                                break;
                        }
                    }
                }
            }
        } else {
            // For an update count only "value" is read; records and columnInfos stay null.
            this.updateCountValue = jsonResult.get("value").getAsInt();
        }
    }

    /**
     * The new result shares objects with its sources. The columnInfos array is kept as given, and
     * each row is the live array that Record.asArray returns, so a later set on either result
     * changes both. The columnInfos length must match each record's row length.
     */
    public DbResult(final ColumnInfo[] columnInfos, final Record[] records) {
        this.type = ResultType.RESULTSET;
        this.colsCount = columnInfos.length;
        this.rowsCount = records.length;
        this.columnInfos = columnInfos;
        this.records = new Object[rowsCount][];
        for (int i = 0; i < columnInfos.length; i++) {
            columnPositions.put(columnInfos[i].label, i);
        }
        for (int i = 0; i < rowsCount; i++) {
            this.records[i] = records[i].asArray();
        }
    }

    /**
     * Array and list overloads below differ only in converting lists to arrays before delegating
     * to the array constructor.
     */
    public DbResult(final List<ColumnInfo> columnInfos, final Record[] records) {
        this(columnInfos.toArray(new ColumnInfo[0]), records);
    }

    public DbResult(final ColumnInfo[] columnInfos, final List<Record> records) {
        this(columnInfos, records.toArray(new Record[0]));
    }

    public DbResult(final List<ColumnInfo> columnInfos, final List<Record> records) {
        this(columnInfos.toArray(new ColumnInfo[0]), records.toArray(new Record[0]));
    }

    public int rowsCount() {
        return this.rowsCount;
    }

    public int colsCount() {
        return this.colsCount;
    }

    /**
     * True for every update count, whatever its value, and for a result set with no rows.
     */
    public boolean isEmpty() {
        return type == ResultType.UPDATECOUNT || rowsCount == 0;
    }

    /**
     * Throws a RuntimeException naming the label when it is unknown, including null, so a misspelt
     * column fails loudly instead of reading the wrong slot.
     */
    public int getColPos(String columnName) {
        if (columnPositions.containsKey(columnName)) {
            return columnPositions.get(columnName);
        }
        throw new RuntimeException("wrong column name : " + columnName);
    }

    /**
     * The cast to T is unchecked, so a type mismatch surfaces as ClassCastException at the
     * caller's assignment. For example, Integer x = get(0, "name") on a String cell fails there. A
     * row outside 0..rowsCount-1 throws ArrayIndexOutOfBoundsException.
     */
    public <T> T get(int i, final String columnName) {
        return (T) records[i][getColPos(columnName)];
    }

    public boolean isNull(int i, String columnName) {
        return get(i, columnName) == null;
    }

    /**
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS A STRING
     * @return: GET THE STRING VALUE OF COLUMN. NOTE: RETURNS THE STRING
     * REPRESENTATION OF VALUE FOR NON STRING TYPED VALUES
     */
    public String getString(int i, final String columnName) {
        // A null cell casts cleanly and returns null, not the text "null".
        try {
            return (String) get(i, columnName);
        } catch (Exception ex) {
            // Non-string cells fall back to concatenation, which uses toString; an Integer 42
            // gives "42", and a byte array gives its identity text, not its contents.
            return get(i, columnName) + "";
        }
    }

    public String getString(int i, final String columnName, String coalesce) {
        // Reads the cell twice; the fallback is used only when the cell is null.
        return this.getString(i, columnName) != null ? this.getString(i, columnName) : coalesce;
    }

    /**
     *
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS BIGDECIMAL
     * @return: GET THE BIGDECIMAL(sql:decimal) VALUE OF COLUMN
     */
    public BigDecimal getBigDecimal(int i, final String columnName) {
        // Each conversion below reads the cell once, returns null for a null cell, tries a direct
        // cast, and only on ClassCastException tests the other boxed types in order.
        final Object value = get(i, columnName);
        if (value == null) {
            return null;
        }
        try {
            return (BigDecimal) value;
        } catch (Exception ex) {
            if (value instanceof Double) {
                // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than
                // the long binary expansion that new BigDecimal(0.1) would give.
                return BigDecimal.valueOf((double) value);
            }
            if (value instanceof Float) {
                // A Float goes through its own shortest text, so 0.1f becomes 0.1 instead of
                // widening to a double first.
                return new BigDecimal(Float.toString((float) value));
            }
            if (value instanceof Integer) {
                return new BigDecimal((int) value);
            }
            if (value instanceof Long) {
                return new BigDecimal((long) value);
            }
            if (value instanceof String) {
                // Text that is not a number throws NumberFormatException here; unlike the other
                // numeric getters, this one does not catch it.
                return new BigDecimal((String) value);
            }
            if (value instanceof Boolean) {
                // true maps to 1 and false to 0. Cells of classes not listed, such as Short, give
                // null.
                return (boolean) value ? new BigDecimal(1.) : new BigDecimal(0.);
            }
            return null;
        }
    }

    /**
     *
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS DOUBLE
     * @return: GET THE DOUBLE VALUE OF COLUMN
     */
    public Double getDouble(int i, final String columnName) {
        final Object value = get(i, columnName);
        if (value == null) {
            return null;
        }
        try {
            return (Double) value;
        } catch (Exception ex) {
            if (value instanceof Float) {
                // Float, Integer and Long widen to Double exactly, apart from very large longs
                // that lose low digits.
                return new Double((float) value);
            }
            if (value instanceof Integer) {
                return new Double((int) value);
            }
            if (value instanceof Long) {
                return new Double((long) value);
            }
            if (value instanceof String) {
                try {
                    // Unparseable text is swallowed and falls through to the final null, so "abc"
                    // gives null while " 1.5 " parses, because Double parsing trims whitespace.
                    return new Double((String) value);
                } catch (RuntimeException ex1) {
                }
            }
            if (value instanceof Boolean) {
                return (boolean) value ? 1. : 0.;
            }
            // Cells of classes not listed above give null rather than an exception.
            return null;
        }
    }

    /**
     *
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS FLOAT
     * @return: GET THE FLOAT(sql:real(32bit)) VALUE OF COLUMN
     */
    public Float getFloat(int i, final String columnName) {
        final Object value = get(i, columnName);
        if (value == null) {
            return null;
        }
        try {
            return (Float) value;
        } catch (Exception ex) {
            if (value instanceof Double) {
                // A Double narrows to the nearest float, so 1e40 becomes Infinity and 0.1 loses
                // precision.
                return new Float((double) value);
            }
            if (value instanceof Integer) {
                return new Float((int) value);
            }
            if (value instanceof Long) {
                return new Float((long) value);
            }
            if (value instanceof String) {
                try {
                    // Parse failures give null, as in getDouble.
                    return new Float((String) value);
                } catch (RuntimeException ex1) {
                }
            }
            if (value instanceof Boolean) {
                return (boolean) value ? 1f : 0f;
            }
            return null;
        }
    }

    /**
     *
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS BIGINTEGER
     * @return: GET THE BIGINTEGER(sql:bigint) VALUE OF COLUMN
     */
    public BigInteger getBigInteger(int i, final String columnName) {
        final Object value = get(i, columnName);
        if (value == null) {
            return null;
        }
        try {
            return (BigInteger) value;
        } catch (Exception ex) {
            if (value instanceof Double) {
                // Floating values are rounded half up with Math.round: 2.5 gives 3, and -2.5 gives
                // -2. Doubles beyond the long range saturate at Long.MIN_VALUE or Long.MAX_VALUE
                // before the BigInteger is built.
                return new BigInteger("" + Math.round((double) value));
            }
            if (value instanceof Float) {
                return new BigInteger("" + Math.round((float) value));
            }
            if (value instanceof Long) {
                return new BigInteger("" + value);
            }
            if (value instanceof Integer) {
                return new BigInteger("" + value);
            }
            if (value instanceof Short) {
                return new BigInteger("" + value);
            }
            if (value instanceof String) {
                // Text must be a plain integer; "12.0" throws NumberFormatException, which is not
                // caught.
                return new BigInteger((String) value);
            }
            if (value instanceof Boolean) {
                return (boolean) value ? new BigInteger("1") : new BigInteger("0");
            }
        }
        // Reached only when the cell's class matches none of the branches.
        return null;
    }

    /**
     *
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS LONG
     * @return: GET THE LONG(sql:bigint) VALUE OF COLUMN
     */
    public Long getLong(int i, final String columnName) {
        final Object value = get(i, columnName);
        if (value == null) {
            return null;
        }
        try {
            return (Long) value;
        } catch (Exception ex) {
            if (value instanceof Double) {
                // Math.round(double) already returns a long, so 7.5 gives 8.
                return Math.round((double) value);
            }
            if (value instanceof Float) {
                return new Long(Math.round((float) value));
            }
            if (value instanceof Integer) {
                return new Long((int) value);
            }
            if (value instanceof Short) {
                // A Short is converted through its decimal text.
                return new Long("" + value);
            }
            if (value instanceof String) {
                try {
                    // Unparseable text, including "12.0", gives null.
                    return new Long((String) value);
                } catch (RuntimeException ex1) {
                }
            }
            if (value instanceof Boolean) {
                return (boolean) value ? 1L : 0L;
            }
            return null;
        }
    }

    /**
     *
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS INTEGER
     * @return: GET THE INTEGER(sql:int) VALUE OF COLUMN
     */
    public Integer getInteger(int i, final String columnName) {
        final Object value = get(i, columnName);
        if (value == null) {
            return null;
        }
        try {
            return (Integer) value;
        } catch (Exception ex) {
            if (value instanceof Double) {
                // Rounds first, then narrows: Math.round(2.5) is 3. A double beyond the int range
                // is clamped by the round-then-cast steps to Integer.MIN_VALUE or
                // Integer.MAX_VALUE.
                return (int) Math.round((double) value);
            }
            if (value instanceof Float) {
                return Math.round((float) value);
            }
            if (value instanceof Long) {
                // Narrowing keeps only the low 32 bits, so 4294967297L becomes 1.
                return (int) (long) value;
            }
            if (value instanceof Short) {
                return (int) (short) value;
            }
            if (value instanceof String) {
                try {
                    return new Integer((String) value);
                } catch (RuntimeException ex1) {
                }
            }
            if (value instanceof Boolean) {
                return (boolean) value ? 1 : 0;
            }
            return null;
        }
    }

    /**
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS SHORT
     * @return: GET THE SHORT(sql:smallint) VALUE OF COLUMN
     */
    public Short getShort(int i, final String columnName) {
        final Object value = get(i, columnName);
        if (value == null) {
            return null;
        }
        try {
            return (Short) value;
        } catch (Exception ex) {
            if (value instanceof Double) {
                // Narrowing keeps the low 16 bits, so 70000 becomes 4464, which is 70000 minus
                // 65536.
                return (short) Math.round((double) value);
            }
            if (value instanceof Float) {
                return (short) Math.round((float) value);
            }
            if (value instanceof Long) {
                return (short) (long) value;
            }
            if (value instanceof Integer) {
                return (short) (int) value;
            }
            if (value instanceof String) {
                try {
                    // Text outside -32768..32767 or not an integer gives null.
                    return new Short((String) value);
                } catch (RuntimeException ex1) {
                }
            }
            if (value instanceof Boolean) {
                return (boolean) value ? (short) 1 : (short) 0;
            }
            return null;
        }
    }

    /**
     *
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS BOOLEAN
     * @return: GET THE BOOLEAN(sql:bit) VALUE OF COLUMN
     */
    public Boolean getBoolean(int i, final String columnName) {
        final Object value = get(i, columnName);
        if (value == null) {
            return null;
        }
        try {
            return (Boolean) value;
        } catch (Exception ex) {
            if (value instanceof Double) {
                // Numbers map to true only when strictly positive; 0 and -1 both give false.
                return (Double) value > 0;
            }
            if (value instanceof Float) {
                return (Float) value > 0;
            }
            if (value instanceof Long) {
                return (Long) value > 0;
            }
            if (value instanceof Integer) {
                return (int) value > 0;
            }
            if (value instanceof Short) {
                return (short) value > 0;
            }
            if (value instanceof String) {
                // Only the exact lowercase "true" and "false" are recognised. "TRUE", "1" or "yes"
                // give null.
                if ("true".equals(value)) {
                    return true;
                }
                if ("false".equals(value)) {
                    return false;
                }
            }
            return null;
        }
    }

    /**
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS byte[]
     * @return: GET THE byte[](sql:image) VALUE OF COLUMN
     */
    public byte[] getBytes(int i, final String columnName) {
        // A direct cast with no conversion; a null cell gives null, and any other class throws
        // ClassCastException.
        return (byte[]) get(i, columnName);
    }

    /**
     *
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS DATE
     * @return: GET THE SQL.DATE, TIME, DATETIME, TIMESTAMP VALUES OF COLUMN
     */
    public Date getDate(int i, final String columnName) {
        final Object value = get(i, columnName);
        if (value == null) {
            return null;
        }
        // Any java.util.Date subclass, such as a java.sql.Timestamp from the driver, is returned
        // as the same object and not copied.
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof String) {
            try {
                // Text goes through TIME.parse; a runtime failure there is swallowed and the
                // method ends with null.
                return TIME.parse(getString(i, columnName));
            } catch (RuntimeException ex1) {
            }
        }
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        if (value instanceof Long) {
            // Numeric cells are taken as milliseconds since the epoch; floating values are rounded
            // to whole milliseconds first.
            return new Date((long) value);
        }
        if (value instanceof Integer) {
            return new Date((int) value);
        }
        if (value instanceof Short) {
            return new Date((short) value);
        }
        if (value instanceof Double) {
            return new Date(Math.round((double) value));
        }
        if (value instanceof Float) {
            return new Date(Math.round((float) value));
        }

        return null;
    }

    /**
     *
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS LONG
     * @return: GET THE IDENTITY(sql:decimal) VALUES OF COLUMN
     */
    public Long getIdentity(int i, final String columnName) {
        try {
            // A BigDecimal identity loses any fractional part through longValue, so 12.9 gives 12.
            // Any other class goes to the catch branch.
            final BigDecimal value = (BigDecimal) get(i, columnName);
            return value != null ? value.longValue() : null;
        } catch (ClassCastException ex) {
            // Only a Long or null passes this cast; an Integer identity throws ClassCastException
            // to the caller.
            return (Long) get(i, columnName);
        }
    }

    /**
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS ENUM
     * @return: GET THE ENUM VALUE OF COLUMN, PARSED FROM ITS STRING VALUE
     */
    public <T extends Enum<T>> T getEnum(int i, final String columnName, final Class<T> clazz) {
        final Object value = get(i, columnName);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            try {
                // The enum constant name must match exactly, including case. An unknown name or a
                // non-string cell gives null rather than an exception.
                return Enum.valueOf(clazz, (String) value);
            } catch (IllegalArgumentException ex1) {
                return null;
            }
        }
        return null;
    }

    /**
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS SUB-RESULT
     * @return: GET THE SUB-RESULT
     */
    public DbResult getDbr(int i, final String columnName) {
        // Meant for SUBRS columns created by addSubResultSet; any other class throws
        // ClassCastException.
        return (DbResult) get(i, columnName);
    }

    /**
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS TOKENS
     * @return: GET THE TOKENS VALUES OF COLUMN
     */
    public List<String> getTokens(int i, final String columnName) {
        final String tokens = this.getString(i, columnName);
        // Trims, then splits on runs of whitespace, so "  a  b c " gives [a, b, c]. An empty or
        // blank cell gives a single empty token. The list from Arrays.asList is fixed-size.
        return tokens == null ? null : Arrays.asList(tokens.trim().split("\\s+"));
    }

    /**
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS JSON
     * @return: GET THE JSON VALUE OF COLUMN
     */
    public <T extends JsonElement> T getJson(int i, final String columnName) {
        final Object value = get(i, columnName);
        // Always reparses the cell's text, so a JsonElement stored by the JSON constructor is
        // turned into a string and parsed again into a fresh element. The result is cast unchecked
        // to T.
        return value != null ? (T) JSON.parse(this.getString(i, columnName)) : null;
    }

    /**
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS JSON
     * @return: GET THE JSON-ELEMENT VALUE OF COLUMN
     */
    public JsonElement getJsonElement(int i, final String columnName) {
        return this.getJson(i, columnName);
    }

    /**
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS JSON-OBJECT
     * @return: GET THE JSON-OBJECT VALUE OF COLUMN
     */
    public JsonObject getJsonObject(int i, final String columnName) {
        // Throws ClassCastException when the stored JSON is not an object.
        return (JsonObject) this.getJson(i, columnName);
    }

    /**
     * @param i : ROW INTEGER
     * @param columnName : COLUMN'S NAME WHOSE VALUE TO RETRIEVE AS JSON_ARRAY
     * @return: GET THE JSON-ARRAY VALUE OF COLUMN
     */
    public JsonArray getJsonArray(int i, final String columnName) {
        return (JsonArray) this.getJson(i, columnName);
    }

    /**
     * @param columnName: COLUMN'S NAME WHOSE VALUE TO RETRIEVE FROM FIRST RECORD (0).
     * @return: GET THE OBJECT VALUE OF COLUMN
     */
    public Object get(final String columnName) {
        // The single-argument getters below all read row 0. On a result with no rows they throw
        // ArrayIndexOutOfBoundsException rather than returning null.
        return get(0, columnName);
    }

    public String getString(final String columnName) {
        return getString(0, columnName);
    }

    public BigDecimal getBigDecimal(final String columnName) {
        return getBigDecimal(0, columnName);
    }

    public Double getDouble(final String columnName) {
        return getDouble(0, columnName);
    }

    public Float getFloat(final String columnName) {
        return getFloat(0, columnName);
    }

    public BigInteger getBigInteger(final String columnName) {
        return getBigInteger(0, columnName);
    }

    public Long getLong(final String columnName) {
        return getLong(0, columnName);
    }

    public Integer getInteger(final String columnName) {
        return getInteger(0, columnName);
    }

    public Short getShort(final String columnName) {
        return getShort(0, columnName);
    }

    public Boolean getBoolean(final String columnName) {
        return getBoolean(0, columnName);
    }

    public byte[] getBytes(final String columnName) {
        return getBytes(0, columnName);
    }

    public Date getDate(final String columnName) {
        return getDate(0, columnName);
    }

    public Long getIdentity(final String columnName) {
        return getIdentity(0, columnName);
    }

    public <T extends Enum<T>> T getEnum(final String columnName, Class<T> clazz) {
        return getEnum(0, columnName, clazz);
    }

    public DbResult getDbr(final String columnName) {
        return getDbr(0, columnName);
    }

    public List<String> getTokens(final String columnName) {
        return getTokens(0, columnName);
    }

    public <T extends JsonElement> T getJson(final String columnName) {
        return getJson(0, columnName);
    }

    public JsonElement getJsonElement(final String columnName) {
        return getJson(0, columnName);
    }

    public JsonObject getJsonObject(final String columnName) {
        return (JsonObject) this.getJson(0, columnName);
    }

    public JsonArray getJsonArray(final String columnName) {
        return (JsonArray) this.getJson(0, columnName);
    }

    public Object tryGet(int i, final String columnName) {
        try {
            // Catches every exception from the lookup, prints its stack trace to standard error
            // and gives null, so an unknown column or row index is hidden from the caller.
            return get(i, columnName);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            return null;
        }
    }

    public String tryGetString(int i, final String columnName) {
        // The typed tryGet wrappers cast outside the guarded call, so a cell of the wrong class
        // still throws ClassCastException here. For example, tryGetString on an Integer cell
        // throws.
        return (String) tryGet(i, columnName);
    }

    public BigDecimal tryGetBigDecimal(int i, final String columnName) {
        return (BigDecimal) tryGet(i, columnName);
    }

    public Double tryGetDouble(int i, final String columnName) {
        return (Double) tryGet(i, columnName);
    }

    public Float tryGetFloat(int i, final String columnName) {
        return (Float) tryGet(i, columnName);
    }

    public BigInteger tryGetBigInteger(int i, final String columnName) {
        return (BigInteger) tryGet(i, columnName);
    }

    public Long tryGetLong(int i, final String columnName) {
        return (Long) tryGet(i, columnName);
    }

    public Integer tryGetInteger(int i, final String columnName) {
        return (Integer) tryGet(i, columnName);
    }

    public Short tryGetShort(int i, final String columnName) {
        return (Short) tryGet(i, columnName);
    }

    public Boolean tryGetBoolean(int i, final String columnName) {
        return (Boolean) tryGet(i, columnName);
    }

    public byte[] tryGetBytes(int i, final String columnName) {
        return (byte[]) tryGet(i, columnName);
    }

    public Date tryGetDate(int i, final String columnName) {
        try {
            // Unlike the plain casts above, this wrapper guards the whole converting getter, so
            // any failure inside getDate also becomes null.
            return getDate(i, columnName);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            return null;
        }
    }

    public Long tryGetIdentity(int i, final String columnName) {
        try {
            return getIdentity(i, columnName);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            return null;
        }
    }

    public <T extends Enum<T>> T tryGetEnum(int i, final String columnName, Class<T> clazz) {
        try {
            return getEnum(i, columnName, clazz);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            return null;
        }
    }

    public DbResult tryGetDbr(int i, final String columnName) {
        return (DbResult) tryGet(i, columnName);
    }

    public List<String> tryGetTokens(int i, final String columnName) {
        try {
            return getTokens(i, columnName);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            return null;
        }
    }

    public <T extends JsonElement> T tryGetJson(int i, final String columnName) {
        try {
            return getJson(i, columnName);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            return null;
        }
    }

    public JsonElement tryGetJsonElement(int i, final String columnName) {
        return this.tryGetJson(i, columnName);
    }

    public JsonObject tryGetJsonObject(int i, final String columnName) {
        return (JsonObject) this.tryGetJson(i, columnName);
    }

    public JsonArray tryGetJsonArray(int i, final String columnName) {
        return (JsonArray) this.tryGetJson(i, columnName);
    }

    /**
     * Looks the column up on every row. With no rows, an unknown column name returns an empty list
     * instead of throwing.
     */
    public <T> List<T> getColumnData(final String columnName) {
        final List<T> columnData = new ArrayList<>();
        for (int i = 0; i < rowsCount; i++) {
            columnData.add(get(i, columnName));
        }
        return columnData;
    }

    public <T> List<T> getColumnData(final String columnName, final Predicate<T> condition) {
        final List<T> columnData = new ArrayList<>();
        for (int i = 0; i < rowsCount; i++) {
            // The predicate also receives null cells and must handle them.
            final T value = get(i, columnName);
            if (condition.test(value)) {
                columnData.add(value);
            }
        }
        return columnData;
    }

    /**
     * Resolves the position once. Each cell must be a Long or null, and an Integer or BigDecimal
     * cell throws ClassCastException.
     */
    public Long[] getLongColumn(final String columnName) {
        final Long[] column = new Long[rowsCount];
        final int colPos = getColPos(columnName);
        for (int i = 0; i < rowsCount; i++) {
            column[i] = (Long) records[i][colPos];
        }
        return column;
    }

    /**
     * Chooses the JSON form from each value's Java class rather than from the column's declared
     * type. A value whose class matches no branch, such as a Character, leaves its key out
     * entirely.
     */
    public JsonObject getJsonObject(int i) {
        final JsonObject json = new JsonObject();
        for (int k = 0; k < colsCount; k++) {
            final String key = columnInfos[k].label;
            final Object value = records[i][k];
            if (value == null) {
                // Gson stores a null added here as JSON null, so the key is present.
                json.add(key, null);
            } else if (value instanceof Number) {
                json.addProperty(key, (Number) value);
            } else if (value instanceof String) {
                json.addProperty(key, (String) value);
            } else if (value instanceof Date) {
                // Every Date subclass is formatted with SQL.DF_TST, so date-only and time-only
                // values gain the same pattern.
                json.addProperty(key, SQL.DF_TST.format((Date) value));
            } else if (value instanceof Boolean) {
                json.addProperty(key, (Boolean) value);
            } else if (value instanceof byte[]) {
                // Byte arrays become standard Base64 text, which the JSON constructor decodes for
                // BINARY and VARBINARY columns.
                json.addProperty(key, Base64.getEncoder().encodeToString((byte[]) value));
            } else if (value instanceof JSON.Jsonable) {
                // Jsonable is tested before JsonElement, so a nested DbResult in a cell is written
                // through its own toJson and its current jsonMode.
                json.add(key, ((JSON.Jsonable) value).toJson());
            } else if (value instanceof JsonElement) {
                json.add(key, (JsonElement) value);
            }

        }
        return json;
    }

    @Override
    public String toString() {
        // Uses the current jsonMode, so the text may be a complete object or a bare records array,
        // and under another result mode it throws NullPointerException because toJson returns
        // null.
        return toJson().toString();
    }

    public String toDisplayString() {
        if (type == ResultType.UPDATECOUNT) {
            return "UPDATE COUNT : " + updateCountValue;
        }
        final StringBuilder sb = new StringBuilder();
        // Row numbers are padded to the digit count of rowsCount; 120 rows gives a width of 3.
        final int rowNumWidth = ("" + rowsCount).length();
        final int[] colWidth = new int[colsCount];
        String[] columnTypeLabels = new String[colsCount];
        for (int i = 0; i < colsCount; i++) {
            // Type labels read "TYPE[size]", for example INT[10].
            columnTypeLabels[i] = columnInfos[i].type + "[" + columnInfos[i].size + "]";
        }
        for (int i = 0; i < colsCount; i++) {
            // Each column width is the longest of its label, its type label and every cell's text.
            // Nulls count as 4 characters for "NULL". A column "id" of INT[10] holding values up
            // to 999 is 7 wide.
            colWidth[i] = Math.max(columnInfos[i].label.length(), columnTypeLabels[i].length());
        }
        for (int k = 0; k < rowsCount; k++) {
            for (int i = 0; i < colsCount; i++) {
                colWidth[i] = Math.max(colWidth[i], records[k][i] != null ? records[k][i].toString().length() : 4);
            }
        }
        // headers
        sb.append(String.format("%-" + rowNumWidth + "s ", "#"));
        for (int i = 0; i < colsCount; i++) {
            sb.append(String.format("%-" + colWidth[i] + "s ", columnInfos[i].label));
        }
        sb.append("\n");
        sb.append(String.format("%-" + rowNumWidth + "s ", ""));
        for (int i = 0; i < colsCount; i++) {
            sb.append(String.format("%-" + colWidth[i] + "s ", columnTypeLabels[i]));
        }

        sb.append("\n");
        for (int j = 0; j < rowNumWidth; j++) {
            sb.append("-");
        }
        sb.append(" ");
        for (int i = 0; i < colsCount; i++) {
            for (int j = 0; j < colWidth[i]; j++) {
                sb.append("-");
            }
            sb.append(" ");
        }
        sb.append("\n");

        for (int k = 0; k < rowsCount; k++) {
            // Row numbers are 1-based and right-aligned, while cells are left-aligned and followed
            // by one space.
            sb.append(String.format("%" + rowNumWidth + "s ", (k + 1)));
            for (int i = 0; i < colsCount; i++) {
                sb.append(String.format("%-" + colWidth[i] + "s ", (records[k][i] != null ? records[k][i].toString() : "NULL")));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    public String toHtmlTable() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<table>");
        sb.append("<thead>");
        sb.append("<tr>");
        for (ColumnInfo column : this.columnInfos) {
            sb.append("<th>").append(column.label).append("</th>");
        }
        sb.append("</tr>");
        sb.append("</thead>");
        sb.append("<tbody>");
        // Assumes a RESULTSET; an update-count result has null records and columnInfos here.
        for (Object[] row : this.records) {
            sb.append("<tr>");
            for (Object value : row) {
                // Removes every "<" and ">" from cell text rather than encoding them, so "a<b>c"
                // shows as "abc"; other characters pass through. A null cell shows as a bold NULL.
                sb.append("<td>").append(value != null ? value.toString().replaceAll("<", "").replaceAll(">", "") : "<b>NULL</b>").append("</td>");
            }
            sb.append("</tr>");
        }
        sb.append("</tbody>");
        sb.append("</table>");
        return sb.toString();
    }

    public String toConsoleTable() {
        return toConsoleTable("NULL");
    }

    public String toConsoleTable(String nullLabel) {
        if (type == ResultType.UPDATECOUNT) {
            return "Update Count : " + updateCountValue;
        }
        // A null label falls back to "NULL" so widths and padding stay defined.
        if (nullLabel == null) {
            nullLabel = "NULL";
        }
        final int[] lengths = new int[colsCount];
        for (int c = 0; c < colsCount; c++) {
            lengths[c] = columnInfos[c].label.length();
        }
        String label;
        for (int r = 0; r < rowsCount; r++) {
            for (int c = 0; c < colsCount; c++) {
                // A nested result is shown only as its row count in brackets, for example "[3]",
                // and not expanded.
                label = (records[r][c] instanceof DbResult)
                        ? "[" + ((DbResult) records[r][c]).rowsCount + "]"
                        : ((records[r][c] != null) ? records[r][c].toString() : nullLabel);
                if (lengths[c] < label.length()) {
                    lengths[c] = label.length();
                }
            }
        }
        StringBuilder table = new StringBuilder();
        for (int c = 0; c < colsCount; c++) {
            // Each column is padded to its longest text plus one space; the label "name" with
            // longest value "Alexandra" (9 characters) pads to 10.
            table.append(String.format("%-" + (lengths[c] + 1) + "s", columnInfos[c].label));
        }
        table.append("\n");
        for (int c = 0; c < colsCount; c++) {
            // The dash rule under each header matches the padded column width.
            table.append(String.join("", Collections.nCopies(lengths[c] + 1, "-")));
        }
        table.append("\n");
        for (int r = 0; r < rowsCount; r++) {
            for (int c = 0; c < colsCount; c++) {
                label = (records[r][c] instanceof DbResult)
                        ? "[" + ((DbResult) records[r][c]).rowsCount + "]"
                        : ((records[r][c] != null) ? records[r][c].toString() : nullLabel);
                table.append(String.format("%-" + (lengths[c] + 1) + "s", label));
            }
            table.append("\n");
        }
        return table.toString();
    }

    /**
     * Each instance comes from the class's accessible no-argument constructor, and the element
     * stored is whatever init(i, this) returns, so init must return the initialised object.
     * Reflection failures are rethrown as RuntimeException, and exceptions thrown by the
     * constructor itself propagate unwrapped through Class.newInstance.
     */
    public <T extends SmartRecord> List<T> smartRecords(final Class<T> clazz) {
        final List<T> smartRecords = new ArrayList<>();
        try {
            for (int i = 0; i < rowsCount; i++) {
                smartRecords.add(clazz.newInstance().init(i, this));
            }
            return smartRecords;
        } catch (IllegalAccessException | InstantiationException ex) {
            throw new RuntimeException(ex);
        }
    }

    public Record record(int row) {
        // Only the upper bound is checked; a negative row yields a Record that fails later on
        // first cell access.
        if (row >= rowsCount) {
            throw new RuntimeException("RECORD #" + row + " DOES NOT EXIST, ROWSCOUNT : " + rowsCount);
        }
        return new Record(row);
    }

    public Record record() {
        // Returns null for an empty result instead of throwing.
        return rowsCount >= 1 ? record(0) : null;
    }

    public Record record(Predicate<Record> filter) {
        // Scans rows in order and returns the first match, or null when none matches.
        return stream().filter(filter).findFirst().orElse(null);
    }

    public Record record(String column, Object value) {
        // Uses Objects.equals, so the value must have the same class as the stored cell: 5 does
        // not match a Long 5L, and a null value matches the first null cell.
        return stream().filter((record) -> Objects.equals(record.get(column), value)).findFirst().orElse(null);
    }

    /**
     * A lightweight view of one row; it holds only the owning result and a row index, so every
     * read and write goes to the shared records array.
     */
    public class Record implements JSON.Jsonable {

        private final DbResult dbr = DbResult.this;
        private final int row;
        /**
         * Copied from the owning result when the view is made; later changes to the owner's mode
         * do not reach existing views, although DbResult.toJson sets each record's mode
         * explicitly.
         */
        private JsonMode jsonMode;

        private Record(int row) {
            this.row = row;
            this.jsonMode = dbr.jsonMode;
        }

        @Override
        public Record jsonMode(JSON.JsonableMode jsonMode) {
            // Only a JsonMode instance is accepted; any other JsonableMode implementation throws
            // ClassCastException. Returns this so calls can be chained.
            this.jsonMode = (JsonMode) jsonMode;
            return this;
        }

        @Override
        public <T extends JsonElement> T toJson() {
            // OBJECTS gives an object keyed by column label; every other records mode gives an
            // array in column order, the form the JSON constructor reads.
            return this.jsonMode.recordsMode == JsonMode.RecordsMode.OBJECTS
                    ? (T) this.toJsonObject()
                    : (T) this.toJsonArray();
        }

        public JsonArray toJsonArray() {
            final JsonArray jsonRecord = new JsonArray();
            for (int i = 0; i < colsCount; i++) {
                final Object fieldValue = records[row][i];
                if (fieldValue != null) {
                    switch (columnInfos[i].type) {
                        case TINYINT:
                        case SMALLINT:
                        case INT:
                        case BIGINT:
                        case BIGINT_UNSIGNED:
                        case INTEGER:
                            // Integer types go through the value's text, so any cell whose
                            // toString is a plain integer works, whatever its Number class. A
                            // Short 7 becomes 7, but a BigDecimal "7.0" throws
                            // NumberFormatException.
                            jsonRecord.add(new JsonPrimitive(Long.parseLong(fieldValue.toString())));
                            break;
                        case REAL:
                        case FLOAT:
                        case DOUBLE:
                        case NUMERIC:
                        case DECIMAL:
                        case CURRENCY:
                        case MONEY:
                        case DOUBLE_PRECISION:
                            // Decimal types become doubles via their text, so a BigDecimal 1.10 is
                            // written as 1.1.
                            jsonRecord.add(new JsonPrimitive(Double.parseDouble(fieldValue.toString())));
                            break;
                        case BIT:
                        case BOOLEAN:
                            // The cell must be a Boolean; a numeric BIT value throws
                            // ClassCastException on this cast.
                            jsonRecord.add(new JsonPrimitive((boolean) fieldValue));
                            break;
                        case VARCHAR:
                        case CHAR:
                        case NVARCHAR:
                        case NCHAR:
                        case TEXT:
                        case NTEXT:
                        case BLOB_SUB_TYPE_1:
                            // The cell must be a String for these types; LONGCHAR and other text
                            // types use the default branch, which calls toString.
                            jsonRecord.add(new JsonPrimitive((String) fieldValue));
                            break;
                        case DATETIME:
                        case SMALLDATETIME:
                        case TIMESTAMP:
                            // The cell must be a java.util.Date, formatted with SQL.DF_TST to
                            // match getJsonObject(int).
                            jsonRecord.add(new JsonPrimitive(SQL.DF_TST.format((Date) fieldValue)));
                            break;
                        case SUBRS:
                            // The nested result is switched to jsonMode.sub() and keeps that mode
                            // afterwards, because jsonMode mutates the nested object.
                            jsonRecord.add(((DbResult) fieldValue).jsonMode(jsonMode.sub()).toJson());
                            break;
                        default:
                            // Everything else, including DATE, TIME, JSON and binary columns, is
                            // written as its toString text.
                            jsonRecord.add(new JsonPrimitive(fieldValue.toString()));
                    }
                } else {
                    // An explicit JSON null keeps the positions of later columns intact.
                    jsonRecord.add(JsonNull.INSTANCE);
                }
            }
            return jsonRecord;
        }

        /**
         * Same conversions as toJsonArray, keyed by label. With duplicate labels the later column
         * replaces the earlier key.
         */
        public JsonObject toJsonObject() {
            final JsonObject jsonRecord = new JsonObject();
            for (int i = 0; i < colsCount; i++) {
                final Object fieldValue = records[row][i];
                if (fieldValue != null) {
                    switch (columnInfos[i].type) {
                        case TINYINT:
                        case SMALLINT:
                        case INT:
                        case BIGINT:
                        case BIGINT_UNSIGNED:
                        case INTEGER:
                            jsonRecord.add(columnInfos[i].label, new JsonPrimitive(Long.parseLong(fieldValue.toString())));
                            break;
                        case REAL:
                        case FLOAT:
                        case DOUBLE:
                        case NUMERIC:
                        case DECIMAL:
                        case CURRENCY:
                        case MONEY:
                        case DOUBLE_PRECISION:
                            jsonRecord.add(columnInfos[i].label, new JsonPrimitive(Double.parseDouble(fieldValue.toString())));
                            break;
                        case BIT:
                        case BOOLEAN:
                            jsonRecord.add(columnInfos[i].label, new JsonPrimitive((boolean) fieldValue));
                            break;
                        case VARCHAR:
                        case CHAR:
                        case NVARCHAR:
                        case NCHAR:
                        case TEXT:
                        case NTEXT:
                        case BLOB_SUB_TYPE_1:
                            jsonRecord.add(columnInfos[i].label, new JsonPrimitive((String) fieldValue));
                            break;
                        case DATETIME:
                        case SMALLDATETIME:
                        case TIMESTAMP:
                            jsonRecord.add(columnInfos[i].label, new JsonPrimitive(SQL.DF_TST.format((Date) fieldValue)));
                            break;
                        case SUBRS:
                            jsonRecord.add(columnInfos[i].label, ((DbResult) fieldValue).jsonMode(jsonMode.sub()).toJson());
                            break;
                        default:
                            jsonRecord.add(columnInfos[i].label, new JsonPrimitive(fieldValue.toString()));
                    }
                } else {
                    jsonRecord.add(columnInfos[i].label, null);
                }
            }
            return jsonRecord;
        }

        public int getRow() {
            return this.row;
        }

        public DbResult getDbr() {
            return DbResult.this;
        }

        public int getColPos(String columnName) {
            return this.dbr.getColPos(columnName);
        }

        public Object get(String columnName) {
            return this.dbr.get(this.row, columnName);
        }

        public boolean isNull(String columnName) {
            return this.dbr.isNull(this.row, columnName);
        }

        public String getString(String columnName) {
            return this.dbr.getString(this.row, columnName);
        }

        public String getString(String columnName, String nullValue) {
            // The fallback applies only when the cell is null; getString never turns a non-null
            // cell into null.
            return getString(columnName) != null ? getString(columnName) : nullValue;
        }

        public Float getFloat(String columnName) {
            return this.dbr.getFloat(this.row, columnName);
        }

        public Double getDouble(String columnName) {
            return this.dbr.getDouble(this.row, columnName);
        }

        public BigDecimal getBigDecimal(String columnName) {
            return this.dbr.getBigDecimal(this.row, columnName);
        }

        public String getFloat(String columnName, String nullValue) {
            // The text variants build the result by string concatenation, so 1.5f becomes "1.5";
            // each variant reads and converts the cell twice.
            return this.dbr.getFloat(this.row, columnName) != null ? "" + this.dbr.getFloat(this.row, columnName) : nullValue;
        }

        public String getDouble(String columnName, String nullValue) {
            return this.dbr.getDouble(this.row, columnName) != null ? "" + this.dbr.getDouble(this.row, columnName) : nullValue;
        }

        public String getBigDecimal(String columnName, String nullValue) {
            return this.dbr.getBigDecimal(this.row, columnName) != null ? "" + this.dbr.getBigDecimal(this.row, columnName) : nullValue;
        }

        public Float getFloat(String columnName, Float nullValue) {
            return this.dbr.getFloat(this.row, columnName) != null ? this.dbr.getFloat(this.row, columnName) : nullValue;
        }

        public Double getDouble(String columnName, Double nullValue) {
            return this.dbr.getDouble(this.row, columnName) != null ? this.dbr.getDouble(this.row, columnName) : nullValue;
        }

        public BigDecimal getBigDecimal(String columnName, BigDecimal nullValue) {
            return this.dbr.getBigDecimal(this.row, columnName) != null ? this.dbr.getBigDecimal(this.row, columnName) : nullValue;
        }

        public String getFloat(String columnName, String formatString, String nullValue) {
            // The number is passed to String.format as its boxed type, so the pattern must fit it:
            // "%.2f" with 3.14159 gives "3.14", while "%d" with a Float throws
            // IllegalFormatConversionException.
            return this.dbr.getFloat(this.row, columnName) != null ? String.format(formatString, this.dbr.getFloat(this.row, columnName)) : nullValue;
        }

        public String getDouble(String columnName, String formatString, String nullValue) {
            return this.dbr.getDouble(this.row, columnName) != null ? String.format(formatString, this.dbr.getDouble(this.row, columnName)) : nullValue;
        }

        public String getBigDecimal(String columnName, String formatString, String nullValue) {
            return this.dbr.getBigDecimal(this.row, columnName) != null ? String.format(formatString, this.dbr.getBigDecimal(this.row, columnName)) : nullValue;
        }

        public Short getShort(String columnName) {
            return this.dbr.getShort(this.row, columnName);
        }

        public Integer getInteger(String columnName) {
            return this.dbr.getInteger(this.row, columnName);
        }

        public Long getLong(String columnName) {
            return this.dbr.getLong(this.row, columnName);
        }

        public BigInteger getBigInteger(String columnName) {
            return this.dbr.getBigInteger(this.row, columnName);
        }

        public Short getShort(String columnName, Short nullValue) {
            return this.dbr.getShort(this.row, columnName) != null ? this.dbr.getShort(this.row, columnName) : nullValue;
        }

        public Integer getInteger(String columnName, Integer nullValue) {
            return this.dbr.getInteger(this.row, columnName) != null ? this.dbr.getInteger(this.row, columnName) : nullValue;
        }

        public Long getLong(String columnName, Long nullValue) {
            return this.dbr.getLong(this.row, columnName) != null ? this.dbr.getLong(this.row, columnName) : nullValue;
        }

        public BigInteger getBigInteger(String columnName, BigInteger nullValue) {
            return this.dbr.getBigInteger(this.row, columnName) != null ? this.dbr.getBigInteger(this.row, columnName) : nullValue;
        }

        public String getShort(String columnName, String nullValue) {
            return this.dbr.getShort(this.row, columnName) != null ? "" + this.dbr.getShort(this.row, columnName) : nullValue;
        }

        public String getInteger(String columnName, String nullValue) {
            return this.dbr.getInteger(this.row, columnName) != null ? "" + this.dbr.getInteger(this.row, columnName) : nullValue;
        }

        public String getLong(String columnName, String nullValue) {
            return this.dbr.getLong(this.row, columnName) != null ? "" + this.dbr.getLong(this.row, columnName) : nullValue;
        }

        public String getBigInteger(String columnName, String nullValue) {
            return this.dbr.getBigInteger(this.row, columnName) != null ? "" + this.dbr.getBigInteger(this.row, columnName) : nullValue;
        }

        public String getShort(String columnName, String formatString, String nullValue) {
            // Integer types need an integer conversion such as "%05d"; a "%f" pattern throws
            // IllegalFormatConversionException.
            return this.dbr.getShort(this.row, columnName) != null ? String.format(formatString, this.dbr.getShort(this.row, columnName)) : nullValue;
        }

        public String getInteger(String columnName, String formatString, String nullValue) {
            return this.dbr.getInteger(this.row, columnName) != null ? String.format(formatString, this.dbr.getInteger(this.row, columnName)) : nullValue;
        }

        public String getLong(String columnName, String formatString, String nullValue) {
            return this.dbr.getLong(this.row, columnName) != null ? String.format(formatString, this.dbr.getLong(this.row, columnName)) : nullValue;
        }

        public String getBigInteger(String columnName, String formatString, String nullValue) {
            return this.dbr.getBigInteger(this.row, columnName) != null ? String.format(formatString, this.dbr.getBigInteger(this.row, columnName)) : nullValue;
        }

        public Boolean getBoolean(String columnName) {
            return this.dbr.getBoolean(this.row, columnName);
        }

        public Boolean getBoolean(String columnName, Boolean nullValue) {
            return getBoolean(columnName) != null ? getBoolean(columnName) : nullValue;
        }

        public String getBoolean(String columnName, String trueLabel, String falseLabel, String nullValue) {
            // Null gives nullValue, true gives trueLabel, and false gives falseLabel; an
            // unrecognised string cell counts as null because getBoolean returns null for it.
            return getBoolean(columnName) != null ? getBoolean(columnName) ? trueLabel : falseLabel : nullValue;
        }

        public String getBoolean(String columnName, String trueLabel, String falseLabel) {
            return getBoolean(columnName) != null ? getBoolean(columnName) ? trueLabel : falseLabel : null;
        }

        public byte[] getBytes(String columnName) {
            return this.dbr.getBytes(this.row, columnName);
        }

        public String getDate(String columnName, SimpleDateFormat sdf, String nullValue) {
            final Date date = getDate(columnName);
            if (date == null) {
                return nullValue;
            } else {
                // Without a formatter, the text comes from the Date object's own toString, which
                // for a java.sql subclass is its SQL form.
                if (sdf != null) {
                    return sdf.format(date);
                } else {
                    return date.toString();
                }
            }
        }

        public String getDate(String columnName, SimpleDateFormat sdf) {
            return getDate(columnName, sdf, null);
        }

        public String getDate(String columnName, String nullValue) {
            return getDate(columnName, null, nullValue);
        }

        public Date getDate(String columnName) {
            return this.dbr.getDate(this.row, columnName);
        }

        public Long getIdentity(String columnName) {
            return this.dbr.getIdentity(this.row, columnName);
        }

        public <T extends Enum<T>> T getEnum(String columnName, Class<T> clazz) {
            return this.dbr.getEnum(this.row, columnName, clazz);
        }

        public DbResult getDbr(String columnName) {
            return this.dbr.getDbr(this.row, columnName);
        }

        public <T extends JsonElement> T getJson(String columnName) {
            // Reparses the cell's text each call, as DbResult.getJson does, but without that
            // method's null check on the raw cell.
            return (T) JSON.parse(this.getString(columnName));
        }

        public JsonObject getJsonObject(String columnName) {
            return (JsonObject) this.getJson(columnName);
        }

        public JsonArray getJsonArray(String columnName) {
            return (JsonArray) this.getJson(columnName);
        }

        public Record append(Object value) {
            // Replaces only this row's array with the one ALGO.append returns for the row and the
            // value; columnInfos, colsCount and the other rows are untouched. Callers must extend
            // every row and the column metadata themselves, as addSubResultSet does.
            DbResult.this.records[this.row] = ALGO.append(DbResult.this.records[this.row], new Object[]{value});
            return this;
        }

        public Record set(String columnName, Object value) {
            // Writes straight into the shared row, so every Record for this row, and any DbResult
            // built from these rows, sees the new value. No type check is made against the
            // column's declared type.
            DbResult.this.records[this.row][getColPos(columnName)] = value;
            return this;
        }

        public String insertColumnsList() {
            final StringJoiner sj = new StringJoiner(",");
            for (ColumnInfo info : DbResult.this.columnInfos) {
                // Labels are wrapped in square brackets, for example [id],[name], in columnInfos
                // order so they line up with insertValuesList.
                sj.add("[" + info.label + "]");
            }
            return sj.toString();
        }

        public String insertValuesList() {
            final StringJoiner sj = new StringJoiner(",");
            for (ColumnInfo info : DbResult.this.columnInfos) {
                // Each value is rendered by SQL.obj2sql from the current cell, in the same order
                // as the column list.
                sj.add(SQL.obj2sql(get(info.label)));
            }
            return sj.toString();
        }

        public String updateSetList() {
            final StringJoiner sj = new StringJoiner(",");
            for (ColumnInfo info : DbResult.this.columnInfos) {
                sj.add("[" + info.label + "] = " + SQL.obj2sql(get(info.label)));
            }
            return sj.toString();
        }

        public String insertSql(String table) {
            // The table name is inserted verbatim: "INSERT INTO t([id],[name]) VALUES(...);".
            return "INSERT INTO " + table + "(" + insertColumnsList() + ") VALUES(" + insertValuesList() + ");";
        }

        public String updateSql(String table, String where) {
            // Every column, key columns included, goes into the SET list; the where text is
            // appended as given.
            return "UPDATE " + table + " SET " + updateSetList() + " WHERE " + where + ";";
        }

        public String insertColumnsList(boolean include, String... fields) {
            final List<String> fieldsList = Arrays.asList(fields);
            final StringJoiner sj = new StringJoiner(",");
            for (ColumnInfo info : DbResult.this.columnInfos) {
                // include true keeps only the listed fields, and false keeps every field except
                // them. With include false and fields "id", all columns but id are written. Names
                // must match labels exactly.
                if (include == fieldsList.contains(info.label)) {
                    sj.add("[" + info.label + "]");
                }
            }
            return sj.toString();
        }

        public String insertValuesList(boolean include, String... fields) {
            final List<String> fieldsList = Arrays.asList(fields);
            final StringJoiner sj = new StringJoiner(",");
            for (ColumnInfo info : DbResult.this.columnInfos) {
                if (include == fieldsList.contains(info.label)) {
                    sj.add(SQL.obj2sql(get(info.label)));
                }
            }
            return sj.toString();
        }

        public String updateSetList(boolean include, String... fields) {
            final List<String> fieldsList = Arrays.asList(fields);
            final StringJoiner sj = new StringJoiner(",");
            for (ColumnInfo info : DbResult.this.columnInfos) {
                if (include == fieldsList.contains(info.label)) {
                    sj.add("[" + info.label + "] = " + SQL.obj2sql(get(info.label)));
                }
            }
            return sj.toString();
        }

        public String insertSql(String table, boolean include, String... fields) {
            return "INSERT INTO " + table + "(" + insertColumnsList(include, fields) + ") VALUES(" + insertValuesList(include, fields) + ");";
        }

        public String updateSql(String table, String where, boolean include, String... fields) {
            return "UPDATE " + table + " SET " + updateSetList(include, fields) + " WHERE " + where + ";";
        }

        public String insertColumnsList(RecordMapper mapper) {
            // A null mapper falls back to the unmapped variants so callers can pass one
            // optionally.
            if (mapper == null) {
                return insertColumnsList();
            }
            final StringJoiner sj = new StringJoiner(",");
            for (ColumnInfo info : DbResult.this.columnInfos) {
                if (mapper.included(info.label)) {
                    // mapper.name supplies the alias when one is set, otherwise the label itself.
                    sj.add("[" + mapper.name(info.label) + "]");
                }
            }
            return sj.toString();
        }

        public String insertValuesList(RecordMapper mapper) {
            if (mapper == null) {
                return insertValuesList();
            }
            final StringJoiner sj = new StringJoiner(",");
            for (ColumnInfo info : DbResult.this.columnInfos) {
                if (mapper.included(info.label)) {
                    // mapper.value runs the field's function when one is registered, otherwise it
                    // reads the raw cell.
                    sj.add(SQL.obj2sql(mapper.value(info.label, this)));
                }
            }
            return sj.toString();
        }

        public String updateSetList(RecordMapper mapper) {
            if (mapper == null) {
                return updateSetList();
            }
            final StringJoiner sj = new StringJoiner(",");
            for (ColumnInfo info : DbResult.this.columnInfos) {
                if (mapper.included(info.label)) {
                    sj.add("[" + mapper.name(info.label) + "] = " + SQL.obj2sql(mapper.value(info.label, this)));
                }
            }
            return sj.toString();
        }

        public String insertSql(String table, RecordMapper mapper) {
            return "INSERT INTO " + table + "(" + insertColumnsList(mapper) + ") VALUES(" + insertValuesList(mapper) + ");";
        }

        public String updateSql(String table, String where, RecordMapper mapper) {
            return "UPDATE " + table + " SET " + updateSetList(mapper) + " WHERE " + where + ";";
        }

        /**
         * Overloads rather than overrides Object.equals, so collections and Objects.equals never
         * call it. It compares cells with each cell's own equals, so byte arrays match only when
         * they are the same array.
         */
        public boolean equals(Record that) {
            if (that == null) {
                return false;
            }
            // Rows of different lengths, for example after append on one side only, are never
            // equal.
            return Arrays.equals(this.asArray(), that.asArray());
        }

        public boolean equals(Record that, RecordMapper mapper) {
            if (that == null) {
                return false;
            }
            // Map.equals ignores entry order, so only the mapped names and values matter; an unset
            // function reads the raw cell on each side.
            return this.asMap(mapper).equals(that.asMap(mapper));
        }

        public Object[] asArray() {
            // Returns the live row array; writes through it change the result.
            return DbResult.this.records[this.row];
        }

        public Object[] asArrayClone() {
            // A shallow copy: the array is new, but mutable cell objects such as byte arrays are
            // still shared.
            return DbResult.this.records[this.row].clone();
        }

        public List<Object> asList() {
            // Backed by the row array, so set writes through, while add or remove throws
            // UnsupportedOperationException.
            return Arrays.asList(DbResult.this.records[this.row]);
        }

        public List<Object> asListClone() {
            return Arrays.asList(DbResult.this.records[this.row].clone());
        }

        public Map<String, Object> asMap() {
            // Keeps column order; duplicate labels collapse to one entry holding the value at
            // getColPos, which is the later column.
            final Map<String, Object> map = new LinkedHashMap<>();
            for (ColumnInfo info : DbResult.this.columnInfos) {
                map.put(info.label, get(info.label));
            }
            return map;
        }

        public Map<String, Object> asMap(RecordMapper mapper) {
            if (mapper == null) {
                return asMap();
            }
            final Map<String, Object> map = new LinkedHashMap<>();
            for (ColumnInfo info : DbResult.this.columnInfos) {
                if (mapper.included(info.label)) {
                    map.put(mapper.name(info.label), mapper.value(info.label, this));
                }
            }
            return map;
        }

        @Override
        public String toString() {
            // Always uses the object form, whatever the current jsonMode says.
            return toJsonObject().toString();
        }
    }

    @Override
    public Iterator<Record> iterator() {
        // Each call makes a fresh Record view with the result's current jsonMode. next does no
        // bounds check, so callers must test hasNext first. remove is not supported.
        return new Iterator<Record>() {
            public int row = 0;

            @Override
            public boolean hasNext() {
                // Compares against the live rowsCount.
                return row < rowsCount;
            }

            @Override
            public Record next() {
                return new Record(row++);
            }
        };
    }

    public Stream<Record> stream() {
        // Built from Iterable's default spliterator, whose size is unknown, so parallel streams
        // split less evenly.
        return StreamSupport.stream(spliterator(), false);
    }

    public Stream<Record> stream(boolean parallel) {
        return StreamSupport.stream(spliterator(), parallel);
    }

    /**
     * Describes which columns a Record exposes and under what names and values. With inclusion
     * false, fields is a deny list; with inclusion true, it is an allow list. A new mapper
     * includes every column.
     */
    public static class RecordMapper {

        public boolean inclusion = false;
        public List<String> fields = new ArrayList<>();
        public Map<String, String> aliases = new LinkedHashMap<>();
        public Map<String, Function<Record, Object>> functions = new LinkedHashMap<>();

        public RecordMapper inclusion(boolean inclusion) {
            // The list's meaning flips with the mode, so it is emptied: after inclusion(true)
            // nothing is included until fields are added.
            this.fields.clear();
            this.inclusion = inclusion;
            return this;
        }

        public RecordMapper includeField(String field) {
            if (this.inclusion) {
                // fields is a list, so adding a name twice and removing it once still leaves it
                // listed.
                this.fields.add(field);
            } else {
                // In exclusion mode, including a field only takes it off the deny list.
                this.fields.remove(field);
            }
            return this;
        }

        public RecordMapper excludeField(String field) {
            if (!this.inclusion) {
                this.fields.add(field);
            } else {
                this.fields.remove(field);
            }
            return this;
        }

        /**
         * Aliases and functions are stored independently of fields, so mapping a field does not
         * include it.
         */
        public RecordMapper mapField(String field, String alias, Function<Record, Object> function) {
            this.aliases.put(field, alias);
            this.functions.put(field, function);
            return this;
        }

        public RecordMapper alias(String field, String alias) {
            this.aliases.put(field, alias);
            return this;
        }

        public RecordMapper function(String field, Function<Record, Object> function) {
            this.functions.put(field, function);
            return this;
        }

        public boolean included(String field) {
            // A field is included when its presence in the list agrees with the mode: listed under
            // inclusion true, or unlisted under inclusion false.
            return this.inclusion == this.fields.contains(field);
        }

        public String name(String field) {
            // Asking for the name or value of an excluded field throws, so callers must check
            // included first, as the Record methods do.
            if (!included(field)) {
                throw new RuntimeException("FIELD [" + field + "] NOT INCLUDED");
            }
            String alias = this.aliases.get(field);
            return alias != null ? alias : field;
        }

        public Object value(String field, Record record) {
            if (!included(field)) {
                throw new RuntimeException("FIELD [" + field + "] NOT INCLUDED");
            }
            Function<Record, Object> function = this.functions.get(field);
            return function != null ? function.apply(record) : record.get(field);
        }
    }

    /**
     * Adds a column holding, for each master row, a nested DbResult of the sub rows that satisfy
     * condition. Both sides are sorted first by the optional comparators; null keeps row order.
     * Only the order of the Record lists changes, not the records array.
     */
    public DbResult addSubResultSet(DbResult subResult, String label,
            BiPredicate<Record, Record> condition,
            Comparator<Record> comparator,
            Comparator<Record> subComparator) {
        List<Record> masterRecords = stream().collect(Collectors.toList());
        if (comparator != null) {
            masterRecords.sort(comparator);
        }
        final List<Record> subRecords = subResult.stream().collect(Collectors.toList());
        if (subComparator != null) {
            subRecords.sort(subComparator);
        }
        masterRecords.forEach((record) -> {
            // The search restarts at the first sub row for every master row, then skips to the
            // first match and takes the consecutive matching run. Matches separated by a non-match
            // are missed, so the sub comparator must group matching rows together. With sub keys
            // [1,1,3], master key 1 takes two rows, and master key 2 scans all three and gets
            // none.
            int sub = 0;
            final List<Record> linkedRecords = new ArrayList<>();
            while ((sub < subRecords.size()) && !condition.test(record, subRecords.get(sub))) {
                sub++;
            }
            while ((sub < subRecords.size()) && condition.test(record, subRecords.get(sub))) {
                linkedRecords.add(subRecords.get(sub++));
            }
            // Each nested result shares subResult's columnInfos and its row arrays. The new cell
            // is written at the master's original row index, so the master sort does not misplace
            // it.
            records[record.row] = ALGO.append(record.asArray(), new Object[]{new DbResult(subResult.columnInfos, linkedRecords)});
        });
        // Column metadata and the label map change only after every row has been extended, so
        // during the loop each row has one cell more than colsCount. A label already in use is
        // remapped to the new column.
        columnInfos = ALGO.append(columnInfos, new ColumnInfo[]{new ColumnInfo(label, subResult.columnInfos)});
        columnPositions.put(label, colsCount);
        colsCount++;
        return this;
    }

    /**
     * Pairs rows whose masterColumn and subColumn cells are equal by Objects.equals, so a key
     * stored as Integer never matches a Long. Both sides are sorted by that key with nulls last.
     */
    public <T extends Comparable> DbResult addSubResultSet(DbResult subResult, String label, String masterColumn, String subColumn, Class<T> clazz) {
        // Raw natural-order comparators; keys of different classes in one column throw
        // ClassCastException during sorting.
        final Comparator c1 = Comparator.naturalOrder();
        final Comparator c2 = Comparator.naturalOrder();
        return addSubResultSet(subResult, label,
                (r1, r2) -> Objects.equals(r1.get(masterColumn), r2.get(subColumn)),
                (r1, r2) -> {
                    if (r1.get(masterColumn) == null && r2.get(masterColumn) == null) {
                        return 0;
                    }
                    if (r1.get(masterColumn) == null && r2.get(masterColumn) != null) {
                        return 1;
                    }
                    if (r1.get(masterColumn) != null && r2.get(masterColumn) == null) {
                        return -1;
                    }
                    return c1.compare(r1.get(masterColumn), r2.get(masterColumn));
                },
                (r1, r2) -> {
                    if (r1.get(subColumn) == null && r2.get(subColumn) == null) {
                        return 0;
                    }
                    if (r1.get(subColumn) == null && r2.get(subColumn) != null) {
                        return 1;
                    }
                    if (r1.get(subColumn) != null && r2.get(subColumn) == null) {
                        return -1;
                    }
                    return c2.compare(r1.get(subColumn), r2.get(subColumn));
                }
        );
    }

    public <T extends Comparable> DbResult addSubResultSet(DbResult subResult, String label, String column, Class<T> clazz) {
        // Convenience form for when the key has the same label on both sides.
        return addSubResultSet(subResult, label, column, column, clazz);
    }

    /**
     * Shared by every result created while it holds this instance; changing a field of that object
     * affects all of them, while assigning a new instance affects only results created afterwards.
     */
    public static JsonMode defaultJsonMode = new JsonMode();
    private JsonMode jsonMode = DbResult.defaultJsonMode;

    @Override
    public DbResult jsonMode(JSON.JsonableMode jsonMode) {
        // Changes this result's mode in place and returns this for chaining. Nested results
        // serialised through a SUBRS column keep the sub mode they were given.
        this.jsonMode = (JsonMode) jsonMode;
        return this;
    }

    @Override
    public <T extends JsonElement> T toJson() {
        T result = null;
        // COMPLETE writes an object with type, optional counts, optional column infos and the
        // records; COMPACT writes only the records array. Any other mode yields null.
        if (this.jsonMode.resultMode == JsonMode.ResultMode.COMPLETE) {
            final JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("type", type.toString());
            if (type == ResultType.RESULTSET) {
                if (this.jsonMode.countsMode == JsonMode.CountsMode.BOTH
                        || this.jsonMode.countsMode == JsonMode.CountsMode.COLS) {
                    // The JSON constructor needs both counts and the column infos, so only BOTH
                    // with column infos enabled and array-style records produce text it can read
                    // back.
                    jsonObject.addProperty("columnCount", colsCount);
                }
                if (this.jsonMode.countsMode == JsonMode.CountsMode.BOTH
                        || this.jsonMode.countsMode == JsonMode.CountsMode.ROWS) {
                    jsonObject.addProperty("rowCount", rowsCount);
                }
                if (this.jsonMode.columnsMode != JsonMode.ColumnsMode.NONE) {
                    final JsonArray jsonColumnInfos = new JsonArray();
                    for (ColumnInfo columnInfo : columnInfos) {
                        // Each ColumnInfo is serialised with this result's mode, and each Record
                        // is given it before conversion.
                        jsonColumnInfos.add(columnInfo.jsonMode(jsonMode).toJson());
                    }
                    jsonObject.add("columnInfos", jsonColumnInfos);
                }
                final JsonArray jsonRecords = new JsonArray();
                for (Record record : this) {
                    jsonRecords.add(record.jsonMode(jsonMode).toJson());
                }
                jsonObject.add("records", jsonRecords);
            } else {
                // An update count is written under "value", the key the JSON constructor reads
                // back.
                jsonObject.addProperty("value", updateCountValue);
            }
            result = (T) jsonObject;
        } else if (this.jsonMode.resultMode == JsonMode.ResultMode.COMPACT) {
            final JsonArray jsonRecords = new JsonArray();
            for (Record record : this) {
                jsonRecords.add(record.jsonMode(jsonMode).toJson());
            }
            // For an update count this yields an empty array, since rowsCount is zero.
            result = (T) jsonRecords;
        }
        return result;
    }

    /**
     * Ignores the mode's result, counts and columns settings: it always writes both counts and
     * object-style records but no column infos, which the JsonObject constructor requires.
     */
    public JsonObject toJsonObjects() {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", type.toString());
        if (type == ResultType.RESULTSET) {
            jsonObject.addProperty("columnCount", colsCount);
            jsonObject.addProperty("rowCount", rowsCount);
            final JsonArray jsonRecords = new JsonArray();
            for (Record record : this) {
                jsonRecords.add(record.jsonMode(jsonMode).toJsonObject());
            }
            jsonObject.add("records", jsonRecords);
        } else {
            jsonObject.addProperty("value", updateCountValue);
        }
        return jsonObject;
    }

    public JsonObject toJsonObject(final int i) {
        // Returns null for a row past the end of a result set. For an update count, i is ignored.
        if (type == ResultType.RESULTSET && i >= rowsCount) {
            return null;
        }
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", type.toString());
        if (type == ResultType.RESULTSET) {
            jsonObject.add("record", record(i).jsonMode(jsonMode).toJsonObject());
        } else {
            jsonObject.addProperty("value", updateCountValue);
        }
        return jsonObject;
    }

    public JsonObject toJsonObject() {
        // On an empty result set this returns null instead of throwing.
        return toJsonObject(0);
    }

    public JsonArray toJsonObjectsArray() {
        final JsonArray jsonRecords = new JsonArray();
        for (Record record : this) {
            jsonRecords.add(record.jsonMode(jsonMode).toJsonObject());
        }
        return jsonRecords;
    }

    /**
     * Filters first, then sorts; Stream.sorted on this sequential ordered stream is stable, so
     * ties keep row order. The returned list is a new mutable ArrayList of row views, separate
     * from the records array's order.
     */
    public List<Record> toList(Predicate<Record> filter, Comparator<Record> comparator) {
        final List<Record> list = new ArrayList<>();
        stream().filter(filter).sorted(comparator).forEach((record) -> {
            list.add(record);
        });
        return list;
    }

    public List<Record> toList(Predicate<Record> filter) {
        final List<Record> list = new ArrayList<>();
        stream().filter(filter).forEach((record) -> {
            list.add(record);
        });
        return list;
    }

    public List<Record> toList(Comparator<Record> comparator) {
        final List<Record> list = new ArrayList<>();
        stream().sorted(comparator).forEach((record) -> {
            list.add(record);
        });
        return list;
    }

    public List<Record> toList() {
        final List<Record> list = new ArrayList<>();
        stream().forEach((record) -> {
            list.add(record);
        });
        return list;
    }

    /**
     * Keys come from the key function in the filtered and sorted order. With a duplicate key the
     * later record replaces the value, but the key keeps its first position: keys A, B, A give the
     * order A, B with A mapped to the third record. A null key is allowed.
     */
    public <KeyType> Map<KeyType, Record> toMap(Function<Record, KeyType> key, Predicate<Record> filter, Comparator<Record> comparator) {
        final Map<KeyType, Record> map = new LinkedHashMap<>();
        stream().filter(filter).sorted(comparator).forEach((record) -> {
            map.put(key.apply(record), record);
        });
        return map;
    }

    public <KeyType> Map<KeyType, Record> toMap(Function<Record, KeyType> key, Predicate<Record> filter) {
        final Map<KeyType, Record> map = new LinkedHashMap<>();
        stream().filter(filter).forEach((record) -> {
            map.put(key.apply(record), record);
        });
        return map;
    }

    public <KeyType> Map<KeyType, Record> toMap(Function<Record, KeyType> key, Comparator<Record> comparator) {
        final Map<KeyType, Record> map = new LinkedHashMap<>();
        stream().sorted(comparator).forEach((record) -> {
            map.put(key.apply(record), record);
        });
        return map;
    }

    public <KeyType> Map<KeyType, Record> toMap(Function<Record, KeyType> key) {
        final Map<KeyType, Record> map = new LinkedHashMap<>();
        stream().forEach((record) -> {
            map.put(key.apply(record), record);
        });
        return map;
    }
}
