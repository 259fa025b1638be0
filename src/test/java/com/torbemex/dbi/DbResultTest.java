/*
 * Checks DbResult and its Record type. It covers typed getters with conversions, dates, tokens,
 * JSON and enums, JSON output in each JsonMode with reading back, Java serialization, and text
 * tables. It also covers finding and editing records, SQL built from records, nested sub-results,
 * lists and maps, and filling SmartRecord subclasses. samples() creates one table with two rows:
 * pen, fully filled, and ink, with many nulls. The one test that adds a row deletes it again, so
 * the others can rely on exactly two rows.
 */
package com.torbemex.dbi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torbemex.dbi.DbResult.Record;
import com.torbemex.dbi.impl.SqlServerInterface;
import com.torbemex.dbi.smartrecord.RecordField;
import com.torbemex.dbi.smartrecord.SmartRecord;
import com.torbemex.utilities.TIME;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DbResultTest {

    static SqlServerInterface db;

    @BeforeAll
    static void samples() throws SQLException {
        db = Db.connect("results");
        // In pen, big exceeds the int range, at is a DATETIME, day holds a timestamp as text, tags
        // has extra spaces, and kind names a ResultType constant. In ink, amount, at, day and tags
        // are null, and kind names no constant.
        db.execAndCheck("create table [dbo].[sample]([id] INT IDENTITY(1,1) PRIMARY KEY, [name] VARCHAR(20), [big] BIGINT, [price] FLOAT,"
                + " [amount] DECIMAL(8,2), [ok] BIT, [at] DATETIME, [day] VARCHAR(30), [json] VARCHAR(60), [tags] VARCHAR(30), [kind] VARCHAR(10));"
                + "insert into [dbo].[sample]([name],[big],[price],[amount],[ok],[at],[day],[json],[tags],[kind]) values"
                + "('pen', 10000000000, 1.5, 2.25, 1, '2024-01-02T03:04:05.000', '2024-05-06T07:08:09.010', '{\"a\":1}', ' red  blue ', 'RESULTSET'),"
                + "('ink', 2, 2.5, null, 0, null, null, '[1,2]', null, 'NOPE');");
    }

    static DbResult sample() throws SQLException {
        return db.read("dbo.sample").order("[id]").go();
    }

    /**
     * Four columns in a fixed order, which the JSON and rendering tests match by position.
     */
    static DbResult small() throws SQLException {
        return db.read("dbo.sample").column("id").column("name").column("ok").column("at").order("[id]").go();
    }

    @Test
    void typedGettersConvertBetweenTypes() throws SQLException {
        DbResult r = sample();
        assertEquals("pen", r.get(0, "name"));
        // getString turns numbers into text. The three-argument form returns the default, here
        // none, when the value is null.
        assertEquals("1.5", r.getString(0, "price"));
        assertEquals("none", r.getString(1, "tags", "none"));
        assertEquals(10000000000L, r.getLong(0, "big"));
        assertEquals(2L, r.getLong(1, "id"));
        // Integer getters round floating values: 1.5 gives 2 and 2.5 gives 3, so halves go up. The
        // BIGINT 2 narrows to an int.
        assertEquals(2, r.getInteger(1, "big"));
        assertEquals(2, r.getInteger(0, "price"));
        assertEquals((short) 3, r.getShort(1, "price"));
        assertEquals(1.5f, r.getFloat(0, "price"));
        // Booleans convert to numbers, true giving 1.0, and the non-zero id 1 reads as true.
        assertEquals(1.0, r.getDouble(0, "ok"));
        assertEquals(new BigDecimal("2.25"), r.getBigDecimal(0, "amount"));
        // The float 0.1 comes back as exactly 0.1, so the conversion follows the double's shortest
        // decimal text rather than its exact binary value.
        assertEquals(new BigDecimal("0.1"), db.execute("select cast(0.1 as float) as f;").result().getBigDecimal(0, "f"));
        assertEquals(BigInteger.valueOf(10000000000L), r.getBigInteger(0, "big"));
        assertEquals(false, r.getBoolean(1, "ok"));
        assertEquals(true, r.getBoolean(0, "id"));
        assertTrue(r.isNull(1, "amount"));
        assertNull(r.getInteger(1, "amount"));
        // An unknown column throws here, while the tryGet forms below return null.
        assertThrows(RuntimeException.class, () -> r.get(0, "missing"));
    }

    @Test
    void getDateReadsDatesTextAndNumbers() throws SQLException {
        DbResult r = sample();
        // A DATETIME is compared by milliseconds. Text in the TIME pattern is parsed, a number is
        // taken as milliseconds since the epoch, and text that is no date gives null.
        assertEquals(TIME.parse("2024-01-02T03:04:05.000").getTime(), r.getDate(0, "at").getTime());
        assertEquals(TIME.parse("2024-05-06T07:08:09.010"), r.getDate(0, "day"));
        assertEquals(new Date(10000000000L), r.getDate(0, "big"));
        assertNull(r.getDate(0, "name"));
        assertNull(r.getDate(1, "at"));
    }

    @Test
    void tokensJsonEnumsIdentitiesAndColumns() throws SQLException {
        DbResult r = sample();
        // Tags split on whitespace, with leading, trailing and doubled spaces dropped.
        assertEquals(List.of("red", "blue"), r.getTokens(0, "tags"));
        assertEquals(1, r.getJsonObject(0, "json").get("a").getAsInt());
        assertEquals(2, r.getJsonArray(1, "json").size());
        assertEquals("[1,2]", r.getJsonElement(1, "json").toString());
        assertEquals(DbResult.ResultType.RESULTSET, r.getEnum(0, "kind", DbResult.ResultType.class));
        // A name matching no constant gives null instead of throwing.
        assertNull(r.getEnum(1, "kind", DbResult.ResultType.class));
        assertEquals(10000000000L, r.getIdentity(0, "big"));
        // The insert's update count is result 0, so SCOPE_IDENTITY is read from results[1] as the
        // Long 3. The row is then deleted to keep two rows.
        DbResultsBundle inserted = db.execAndCheck("insert into [dbo].[sample]([name]) values('tmp'); select SCOPE_IDENTITY() as [id];");
        assertEquals(3L, inserted.results[1].getIdentity("id"));
        db.delete("dbo.sample").isEqual("id", 3).go();

        assertNull(r.tryGet(0, "missing"));
        assertEquals("pen", r.tryGetString(0, "name"));
        assertNull(r.tryGetDate(0, "missing"));
        assertEquals(List.of("pen", "ink"), r.getColumnData("name"));
        // The filter receives the typed value, and only 2.5 passes.
        assertEquals(List.of(2.5), r.getColumnData("price", (Double price) -> price > 2));
        assertArrayEquals(new Long[]{10000000000L, 2L}, r.getLongColumn("big"));
        assertFalse(r.isEmpty());
        // A result with no rows and an update-count result both count as empty.
        assertTrue(db.read("dbo.sample").isEqual("id", 0).go().isEmpty());
        assertTrue(db.execute("update [dbo].[sample] set [ok] = [ok];").result().isEmpty());
    }

    @Test
    void toJsonFollowsEachModeAndReadsBack() throws Exception {
        DbResult r = small();
        JsonObject complete = r.toJson();
        // Complete JSON holds the records as positional arrays, with dates in the TIME pattern.
        // new DbResult(json) rebuilds equal column infos and typed values and writes back
        // identical text.
        assertEquals("[[1,\"pen\",true,\"2024-01-02T03:04:05.000\"],[2,\"ink\",false,null]]", complete.get("records").toString());
        DbResult back = new DbResult(complete);
        assertTrue(ColumnInfo.equals(r.columnInfos, back.columnInfos));
        assertEquals(List.of(1, 2), back.getColumnData("id"));
        assertEquals(List.of(true, false), back.getColumnData("ok"));
        assertEquals(r.getDate(0, "at").getTime(), back.getDate(0, "at").getTime());
        assertEquals(complete.toString(), back.toJson().toString());

        // The mode object stays attached to r, so changing its fields afterwards still changes
        // r.toJson(), as the ROWS and COMPACT steps below rely on.
        JsonMode mode = new JsonMode();
        mode.countsMode = JsonMode.CountsMode.COLS;
        mode.columnsMode = JsonMode.ColumnsMode.NONE;
        mode.recordsMode = JsonMode.RecordsMode.OBJECTS;
        JsonObject objects = r.jsonMode(mode).toJson();
        // COLS puts a columnCount, NONE leaves out the column infos, and OBJECTS turns each record
        // into a name-to-value object. Keys come in the order type, count, records.
        assertEquals(List.of("type", "columnCount", "records"), List.copyOf(objects.keySet()));
        assertEquals("{\"id\":2,\"name\":\"ink\",\"ok\":false,\"at\":null}", objects.getAsJsonArray("records").get(1).toString());
        mode.countsMode = JsonMode.CountsMode.ROWS;
        assertEquals(List.of("type", "rowCount", "records"), List.copyOf(r.toJson().getAsJsonObject().keySet()));
        // COMPACT returns only the records array, hence the JsonArray type argument.
        mode.resultMode = JsonMode.ResultMode.COMPACT;
        mode.recordsMode = JsonMode.RecordsMode.ARRAYS;
        assertEquals("[1,\"pen\",true,\"2024-01-02T03:04:05.000\"]", r.<JsonArray>toJson().get(0).toString());
        // The update-count result survives the JSON round trip and prints as type UPDATECOUNT with
        // value 2, the two rows touched.
        assertEquals("{\"type\":\"UPDATECOUNT\",\"value\":2}", new DbResult(db.execute("update [dbo].[sample] set [ok] = [ok];").result().<JsonObject>toJson()).toString());
    }

    @Test
    void jsonObjectsAndJavaSerialization() throws Exception {
        DbResult r = small();
        String pen = "{\"id\":1,\"name\":\"pen\",\"ok\":true,\"at\":\"2024-01-02T03:04:05.000\"}";
        // Both give each record as a name-to-value object. toJsonObject wraps the first record
        // with the result type and gives null for row 2, which is past the end.
        assertEquals(pen, r.getJsonObject(0).toString());
        assertEquals(pen, r.toJsonObjectsArray().get(0).toString());
        assertEquals("{\"type\":\"RESULTSET\",\"record\":" + pen + "}", r.toJsonObject().toString());
        assertNull(r.toJsonObject(2));
        JsonObject objects = r.toJsonObjects();
        assertEquals(2, objects.get("rowCount").getAsInt());
        assertEquals(pen, objects.getAsJsonArray("records").get(0).toString());

        // DbResult survives Java serialization, and the copy is compared through its JSON text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(r);
        }
        DbResult copy = (DbResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(r.toJson().toString(), copy.toJson().toString());
        assertEquals("ink", copy.getString(1, "name"));
    }

    @Test
    void textRenderings() throws SQLException {
        // The tag expression is a VARCHAR of width 22: name's 20 plus the two added brackets.
        DbResult r = db.read("dbo.sample").column("id").column("amount").expression("'<' + [name] + '>'", "tag").order("[id]").go();
        // The leading column is the row number. Each column is padded to the widest of its label,
        // type and values, plus one space: id takes INT[32] plus one, 8 characters.
        assertEquals("# id      amount     tag         \n"
                + "  INT[32] DECIMAL[8] VARCHAR[22] \n"
                + "- ------- ---------- ----------- \n"
                + "1 1       2.25       <pen>       \n"
                + "2 2       NULL       <ink>       \n", r.toDisplayString());
        assertEquals(Arrays.asList(false, true), Arrays.stream(r.columnInfos).limit(2).map(c -> c.nullable).toList());
        // Columns are padded to the widest label or value plus one space, the dash rule spans 3 +
        // 7 + 6 = 16 characters, and nulls print as the given string.
        assertEquals("id amount tag   \n"
                + "----------------\n"
                + "1  2.25   <pen> \n"
                + "2  -      <ink> \n", r.toConsoleTable("-"));
        assertEquals("<table><thead><tr><th>id</th><th>amount</th><th>tag</th></tr></thead><tbody>"
                + "<tr><td>1</td><td>2.25</td><td>pen</td></tr><tr><td>2</td><td><b>NULL</b></td><td>ink</td></tr></tbody></table>", r.toHtmlTable());
        assertEquals("UPDATE COUNT : 2", db.execute("update [dbo].[sample] set [ok] = [ok];").result().toDisplayString());
    }

    @Test
    void recordsFindIterateAndChange() throws SQLException {
        DbResult r = sample();
        assertEquals("pen", r.record().getString("name"));
        assertEquals("ink", r.record(record -> record.getInteger("id") == 2).getString("name"));
        // getRow is zero-based, so ink is row 1. A name and value that match nothing give null,
        // and record(2) is past the end and throws.
        assertEquals(1, r.record("name", "ink").getRow());
        assertNull(r.record("name", "none"));
        assertThrows(RuntimeException.class, () -> r.record(2));
        List<String> names = new ArrayList<>();
        // DbResult is Iterable over its records, in row order.
        for (Record record : r) {
            names.add(record.getString("name"));
        }
        assertEquals(List.of("pen", "ink"), names);
        assertEquals(2, r.stream().count());

        Record pen = r.record(0);
        Record ink = r.record(1);
        // A null value gives the default. The formatted forms apply a String.format pattern or a
        // date format and print the fallback for null, so id 1 with %03d becomes 001.
        assertEquals(BigDecimal.ZERO, ink.getBigDecimal("amount", BigDecimal.ZERO));
        assertEquals("1.50", pen.getDouble("price", "%.2f", "-"));
        assertEquals("-", ink.getDouble("amount", "%.2f", "-"));
        assertEquals("001", pen.getInteger("id", "%03d", "-"));
        assertEquals("yes", pen.getBoolean("ok", "yes", "no"));
        assertEquals("no", ink.getBoolean("ok", "yes", "no"));
        assertEquals("2024/01/02", pen.getDate("at", new SimpleDateFormat("yyyy/MM/dd"), "-"));
        assertEquals("-", ink.getDate("at", "-"));
        assertEquals(5L, ink.getLong("amount", 5L));

        // equals compares values column by column across separate reads, and still matches under a
        // mapper that only aliases a field.
        assertTrue(pen.equals(sample().record(0)));
        assertTrue(pen.equals(sample().record(0), new DbResult.RecordMapper().alias("name", "title")));
        assertFalse(pen.equals(ink));
        // asArrayClone copies the values, so set() leaves the clone alone but writes through to
        // the row in r.
        Object[] clone = pen.asArrayClone();
        pen.set("name", "PEN");
        assertEquals("pen", clone[1]);
        assertEquals("PEN", r.getString(0, "name"));
        assertEquals(List.of(1, "PEN"), pen.asList().subList(0, 2));
        assertEquals("PEN", pen.asMap().get("name"));
        assertEquals(Arrays.stream(r.columnInfos).map(c -> c.label).toList(), List.copyOf(pen.asMap().keySet()));
        // append lengthens only this record's array, by one; ink keeps one value per column.
        pen.append("extra");
        assertEquals("extra", pen.asArray()[r.columnInfos.length]);
        assertEquals(r.columnInfos.length, ink.asArray().length);
    }

    @Test
    void recordSqlWithAllIncludedExcludedAndMappedFields() throws SQLException {
        Record pen = db.read("dbo.sample").column("id").column("name").isEqual("id", 1).go().record();
        // Columns follow the record's order and strings are quoted. With names given, true keeps
        // only those columns and false drops them.
        assertEquals("INSERT INTO t([id],[name]) VALUES(1,'pen');", pen.insertSql("t"));
        assertEquals("UPDATE t SET [id] = 1,[name] = 'pen' WHERE [id] = 1;", pen.updateSql("t", "[id] = 1"));
        assertEquals("INSERT INTO t([name]) VALUES('pen');", pen.insertSql("t", false, "id"));
        assertEquals("UPDATE t SET [id] = 1 WHERE w;", pen.updateSql("t", "w", true, "id"));

        // id is excluded, and title takes a value computed from the record, here the upper-cased
        // name.
        DbResult.RecordMapper mapper = new DbResult.RecordMapper().excludeField("id")
                .mapField("name", "title", record -> record.getString("name").toUpperCase());
        assertEquals("INSERT INTO t([title]) VALUES('PEN');", pen.insertSql("t", mapper));
        assertEquals("UPDATE t SET [title] = 'PEN' WHERE w;", pen.updateSql("t", "w", mapper));
        assertEquals(Map.of("title", "PEN"), pen.asMap(mapper));
        // inclusion(true) keeps only included fields, and alias renames id to key. Asking for the
        // name of a field that is not included throws.
        DbResult.RecordMapper onlyId = new DbResult.RecordMapper().inclusion(true).includeField("id").alias("id", "key");
        assertEquals(Map.of("key", 1), pen.asMap(onlyId));
        assertThrows(RuntimeException.class, () -> onlyId.name("name"));
        // A null mapper acts as no mapper, so every column is written.
        assertEquals("INSERT INTO t([id],[name]) VALUES(1,'pen');", pen.insertSql("t", (DbResult.RecordMapper) null));
    }

    @Test
    void subResultSetsNestUnderEachMasterRecord() throws SQLException {
        DbResult clients = db.execute("select 1 as id, 'ann' as name union all select 2, 'bob' union all select 3, 'cid';").result();
        DbResult orders = db.execute("select 12 as oid, 1 as client union all select 10, 2 union all select 11, 1;").result();
        // Orders are grouped under the client whose id equals their client value. 12 stays ahead
        // of 11 as in the source, and cid, with no orders, gets an empty result.
        clients.addSubResultSet(orders, "orders", "id", "client", Integer.class);
        assertEquals(List.of(12, 11), clients.getDbr(0, "orders").getColumnData("oid"));
        assertEquals(List.of(10), clients.getDbr(1, "orders").getColumnData("oid"));
        assertTrue(clients.getDbr(2, "orders").isEmpty());
        // A console table shows a sub-result as its row count in brackets. JSON nests it as an
        // object with its own rowCount, in the third field of the record.
        assertTrue(clients.toConsoleTable().contains("1  ann  [2]    \n"));
        assertEquals(2, clients.<JsonObject>toJson().getAsJsonArray("records").get(0).getAsJsonArray().get(2).getAsJsonObject().get("rowCount").getAsInt());

        DbResult same = db.execute("select 1 as id union all select 2;").result();
        // The single-name form matches id to id, so only master 2 gets the sub row.
        same.addSubResultSet(db.execute("select 2 as id, 'x' as v;").result(), "subs", "id", Integer.class);
        assertEquals(List.of(0, 1), List.of(same.getDbr(0, "subs").rowsCount(), same.getDbr(1, "subs").rowsCount()));

        DbResult byPredicate = db.execute("select 1 as id union all select 2;").result();
        // Master 1 gets the orders above 10, that is 12 and 11. Master 2 would need orders above
        // 20 and gets none. The comparators order masters by id and subs by oid descending.
        byPredicate.addSubResultSet(orders, "big", (master, sub) -> sub.getInteger("oid") > 10 * master.getInteger("id"),
                Comparator.comparing((Record master) -> master.getInteger("id")), Comparator.comparing((Record sub) -> -sub.getInteger("oid")));
        assertEquals(List.of(12, 11), byPredicate.getDbr(0, "big").getColumnData("oid"));
        assertEquals(List.of(), byPredicate.getDbr(1, "big").getColumnData("oid"));
    }

    @Test
    void listsMapsAndResultsBuiltFromRecords() throws SQLException {
        DbResult r = sample();
        Comparator<Record> byName = Comparator.comparing(record -> record.getString("name"));
        // toList sorts by the comparator, and the predicate form also filters, keeping only ink,
        // whose ok is false.
        assertEquals(List.of("ink", "pen"), r.toList(byName).stream().map(record -> record.getString("name")).toList());
        assertEquals(List.of("ink"), r.toList(record -> !record.getBoolean("ok"), byName).stream().map(record -> record.getString("name")).toList());
        assertEquals(2, r.toList().size());
        // The map keys follow the comparator's order. With a predicate as second argument, only
        // records with ok true stay: pen, key 1.
        assertEquals(List.of("ink", "pen"), List.copyOf(r.toMap(record -> record.getString("name"), byName).keySet()));
        assertEquals(List.of(1), List.copyOf(r.toMap(record -> record.getInteger("id"), record -> record.getBoolean("ok")).keySet()));

        // A DbResult can be built from column infos and records, keeping their given order, so ink
        // comes first in the array form.
        DbResult built = new DbResult(r.columnInfos, r.toList(record -> record.getBoolean("ok")));
        assertEquals(1, built.rowsCount());
        assertEquals("pen", built.getString("name"));
        assertEquals(2, new DbResult(List.of(r.columnInfos), new Record[]{r.record(1), r.record(0)}).getInteger("id"));
    }

    public static class Item extends SmartRecord {
        @RecordField
        Integer id;
        @RecordField(sql = "name")
        String title;
        @RecordField(sql = "kind")
        DbResult.ResultType type;
        /**
         * read = false leaves the initializer value even though kind has a value.
         */
        @RecordField(sql = "kind", read = false)
        String unread = "unread";
        /**
         * tokenslist splits the text on whitespace into a list, and a null column gives null
         * rather than an empty list.
         */
        @RecordField(tokenslist = true)
        List<String> tags;
        @RecordField
        double price;
        @RecordField
        BigDecimal amount;
        @RecordField
        Date at;
        /**
         * No column is named absent, so the initializer value stays.
         */
        @RecordField
        String absent = "kept";
        Long big;
    }

    @Test
    void smartRecordsFillTheirRecordFields() throws SQLException {
        List<Item> items = sample().smartRecords(Item.class);
        Item pen = items.get(0);
        assertEquals(1, pen.id);
        assertEquals("pen", pen.title);
        assertEquals(DbResult.ResultType.RESULTSET, pen.type);
        assertEquals("unread", pen.unread);
        assertEquals(List.of("red", "blue"), pen.tags);
        assertEquals(1.5, pen.price);
        assertEquals(new BigDecimal("2.25"), pen.amount);
        assertEquals(TIME.parse("2024-01-02T03:04:05.000").getTime(), pen.at.getTime());
        assertEquals("kept", pen.absent);
        assertNull(pen.big);
        Item ink = items.get(1);
        // ink's kind matches no constant, so type is null, as getEnum gives.
        assertNull(ink.type);
        assertNull(ink.amount);
        assertNull(ink.tags);
    }
}
