/*
 * Checks the SQL-text helpers without a database: how SQL.obj2sql writes each kind of value, the
 * insert, update and join builders, and A_DataBaseInterface's value-list and date helpers. It also
 * checks that date text survives parallel use, and how ColumnInfo parses type names, copies,
 * compares and converts to JSON.
 */
package com.torbemex.dbi;

import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.torbemex.utilities.TIME;
import org.junit.jupiter.api.Test;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

class SqlTest {

    @Test
    void obj2sqlWritesEachKindOfValue() {
        // Java null and Gson's JsonNull both become the SQL keyword null.
        assertEquals("null", SQL.obj2sql(null));
        assertEquals("null", SQL.obj2sql(JsonNull.INSTANCE));
        // A Date is written as quoted text with millisecond precision.
        assertEquals("'2024-01-02T03:04:05.006'", SQL.obj2sql(TIME.parse("2024-01-02T03:04:05.006")));
        assertEquals("1.5", SQL.obj2sql(1.5));
        // Booleans become 1 and 0, the values a bit column holds.
        assertEquals("1", SQL.obj2sql(true));
        assertEquals("0", SQL.obj2sql(false));
        // SQL.SQL marks raw SQL text that is written as it stands, without quotes.
        assertEquals("GETDATE()", SQL.obj2sql(SQL.SQL("GETDATE()")));
        // A JsonPrimitive is written by the kind of value it holds, and a single quote inside text
        // is doubled, so it's becomes 'it''s'.
        assertEquals("'it''s'", SQL.obj2sql(new JsonPrimitive("it's")));
        assertEquals("0", SQL.obj2sql(new JsonPrimitive(false)));
        assertEquals("7", SQL.obj2sql(new JsonPrimitive(7)));
        assertEquals("'it''s'", SQL.obj2sql("it's"));
        // SHA512 gives a SQL expression that the database evaluates, not a digest computed in
        // Java.
        assertEquals("HASHBYTES('SHA2_512','s')", SQL.SHA512("s").toString());
    }

    @Test
    void insertUpdateAndJoinSql() {
        // A LinkedHashMap keeps insertion order, so the columns come out as a then b, exactly as
        // the expected strings list them.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("a", 1);
        values.put("b]", "x");
        // Column names are bracketed and a ] inside a name is doubled, so b] becomes [b]]]. The
        // table name is used as given.
        assertEquals("INSERT INTO t([a],[b]]]) VALUES(1,'x');", SQL.insertSql("t", values));
        // The condition is passed without the WHERE keyword, which updateSql adds.
        assertEquals("UPDATE t SET [a] = 1,[b]]] = 'x' WHERE [a] = 0;", SQL.updateSql("t", "[a] = 0", values));
        // innerJoin and outerJoin take a column for each side, while leftJoin and rightJoin take
        // one column name used on both sides.
        assertEquals("a JOIN b ON a.x = b.y", SQL.innerJoin("a", "b", "x", "y"));
        assertEquals("a LEFT JOIN b ON a.x = b.x", SQL.leftJoin("a", "b", "x"));
        assertEquals("a RIGHT JOIN b ON a.x = b.x", SQL.rightJoin("a", "b", "x"));
        assertEquals("a FULL JOIN b ON a.x = b.y", SQL.outerJoin("a", "b", "x", "y"));
    }

    @Test
    void valueListsAndDateText() throws ParseException {
        assertEquals("1,'a''b',null", A_DataBaseInterface.objs2sql(1, "a'b", null));
        // Arguments alternate name and value; the trailing c has no value and is left out.
        assertEquals("a=1,b='x'", A_DataBaseInterface.pairs2sql("a", 1, "b", "x", "c"));
        Date date = TIME.parse("2024-01-02T03:04:05.006");
        assertEquals("'2024-01-02T03:04:05.006'", A_DataBaseInterface.ts2str(date));
        // Null maps to null in both directions instead of throwing.
        assertNull(A_DataBaseInterface.ts2str(null));
        assertEquals(date, A_DataBaseInterface.str2ts("2024-01-02T03:04:05.006"));
        assertNull(A_DataBaseInterface.str2ts(null));
        // Only the ISO form with milliseconds parses; a day/month/year text throws ParseException.
        assertThrows(ParseException.class, () -> A_DataBaseInterface.str2ts("02/01/2024"));
    }

    @Test
    void datesStayRightWhenThreadsShareTheFormatter() {
        String[] texts = {"2024-01-02T03:04:05.006", "1999-12-31T23:59:58.997"};
        Date[] dates = {TIME.parse(texts[0]), TIME.parse(texts[1])};
        // Parallel streams run the 20000 iterations on several threads, alternating between two
        // dates, so the check fails if formatting or parsing keeps mutable state that the threads
        // share.
        assertTrue(IntStream.range(0, 20000).parallel().allMatch(i ->
                SQL.obj2sql(dates[i % 2]).equals("'" + texts[i % 2] + "'") && TIME.parse(texts[i % 2]).equals(dates[i % 2])));
    }

    @Test
    void columnInfoFromTypeNamesCopiesAndJson() {
        // The word identity in the type name sets the identity flag, and pk and nullable return
        // the same ColumnInfo so they can be chained.
        ColumnInfo id = new ColumnInfo("id", "int identity", null, null).pk((short) 1).nullable(false);
        assertEquals(DbResult.ColumnType.INT, id.type);
        assertTrue(id.identity);
        ColumnInfo price = new ColumnInfo("price", "double precision", 8, 2);
        assertEquals(DbResult.ColumnType.DOUBLE_PRECISION, price.type);
        // identity stays null, not false, when the type name does not mention it and no setter is
        // called.
        assertNull(price.identity);
        // A type name with no matching ColumnType throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ColumnInfo("x", "nope", null, null));

        // The static equals compares field by field, so a copy, and a ColumnInfo rebuilt from its
        // JSON, both count as equal.
        ColumnInfo copy = new ColumnInfo(id);
        assertTrue(ColumnInfo.equals(id, copy));
        assertTrue(ColumnInfo.equals(id, new ColumnInfo(id.toJson())));
        assertTrue(ColumnInfo.equals(new ColumnInfo[]{id, price}, new ColumnInfo[]{copy, new ColumnInfo(price)}));
        copy.defValue("0");
        // Changing only defValue breaks equality, so the default value takes part in the
        // comparison.
        assertFalse(ColumnInfo.equals(id, copy));
        assertFalse(ColumnInfo.equals(new ColumnInfo[]{id, price}, new ColumnInfo[]{id, copy}));
        // Arrays of different lengths are unequal, and comparing with null gives false instead of
        // throwing.
        assertFalse(ColumnInfo.equals(new ColumnInfo[]{id}, new ColumnInfo[]{id, price}));
        assertFalse(ColumnInfo.equals(id, null));

        // A ColumnInfo built from a name and an array of sub-columns writes them in JSON as the
        // subInfo array, here 2 entries.
        ColumnInfo orders = new ColumnInfo("orders", new ColumnInfo[]{id, price});
        assertEquals(2, orders.toJson().getAsJsonArray("subInfo").size());
        assertTrue(ColumnInfo.equals(orders, new ColumnInfo(orders)));
    }

    @Test
    void columnTypePredicates() {
        // smallint counts as an integer, while bigint has its own predicate.
        assertTrue(new ColumnInfo("a", "smallint", null, null).isInteger());
        assertTrue(new ColumnInfo("a", "bigint", null, null).isBiginteger());
        assertTrue(new ColumnInfo("a", "decimal", null, null).isReal());
        assertTrue(new ColumnInfo("a", "bit", null, null).isBit());
        assertTrue(new ColumnInfo("a", "datetime", null, null).isTime());
        ColumnInfo text = new ColumnInfo("a", "varchar", 5, null);
        // A varchar matches none of the five predicates.
        assertFalse(text.isInteger() || text.isBiginteger() || text.isReal() || text.isBit() || text.isTime());
    }
}
