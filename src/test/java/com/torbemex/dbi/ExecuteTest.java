/*
 * Runs SQL against the shared "execute" database through SqlServerInterface and checks four
 * things: the per-statement results of execute, the JSON from execute2json, how failures are
 * reported, and the Reader and select/count helpers. The table is created once for the whole
 * class. No test changes what another test reads: the price update writes each price back
 * unchanged, and the sold update targets a row that is already sold. So the tests do not depend on
 * the order they run in.
 */
package com.torbemex.dbi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torbemex.dbi.impl.SqlServerInterface;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ExecuteTest {

    static SqlServerInterface db;

    @BeforeAll
    static void items() throws SQLException {
        db = Db.connect("execute");
        // The identity column numbers the rows 1 pen (1.5, sold), 2 ink (2.5, unsold) and 3 pad
        // (4, sold). Only pen has a time, which later tests read back.
        db.execAndCheck("create table [dbo].[item]([id] INT IDENTITY(1,1) PRIMARY KEY, [name] VARCHAR(20), [price] FLOAT, [sold] BIT, [at] DATETIME);"
                + "insert into [dbo].[item]([name],[price],[sold],[at]) values('pen', 1.5, 1, '2024-01-02T03:04:05.000'), ('ink', 2.5, 0, null), ('pad', 4, 1, null);");
    }

    @Test
    void executeGivesEveryResultOfABatchInOrder() {
        // The 'a;b' literal puts a semicolon inside quotes, so the test expects three results only
        // if the batch is split at the two statement ends and not inside the string.
        DbResultsBundle bundle = db.execute("update [dbo].[item] set [price] = [price] where [sold] = 1;"
                + " select [name] from [dbo].[item] where [name] <> 'a;b' order by [id]; select count(*) as n from [dbo].[item];");
        assertTrue(bundle.success);
        assertEquals(3, bundle.results.length);
        assertEquals(DbResult.ResultType.UPDATECOUNT, bundle.results[0].type);
        // Only pen and pad have sold = 1, so the update counts 2 rows even though it writes the
        // same prices back.
        assertEquals(2, bundle.results[0].updateCountValue);
        assertEquals(List.of("pen", "ink", "pad"), bundle.results[1].getColumnData("name"));
        assertEquals(3, bundle.results[2].getInteger("n"));
    }

    @Test
    void aFailingStatementGivesItsException() {
        DbResultsBundle bundle = db.execute("select * from [dbo].[missing];");
        assertFalse(bundle.success);
        assertNotNull(bundle.exception);
        // A failed batch keeps no partial results, so callers must check success before reading
        // results.
        assertEquals(0, bundle.results.length);
        SQLException thrown = assertThrows(SQLException.class, () -> db.execAndCheck("select * from [dbo].[missing];"));
        // execAndCheck throws for the same SQL that execute reports as failed, and the test
        // expects both to carry the same message.
        assertEquals(bundle.exception.getMessage(), thrown.getMessage());
    }

    @Test
    void execute2jsonGivesTheResultsAsJson() {
        JsonObject json = db.execute2json("update [dbo].[item] set [sold] = 1 where [id] = 1;"
                + " select [id],[name],[price],[sold],[at],null as [none],cast(3 as tinyint) as [few] from [dbo].[item] where [id] = 1;");
        JsonArray results = json.getAsJsonArray("results");
        // An update count is written as an object with only type and value, in that order.
        assertEquals("{\"type\":\"UPDATECOUNT\",\"value\":1}", results.get(0).toString());
        JsonObject resultSet = results.get(1).getAsJsonObject();
        assertEquals(1, resultSet.get("rowCount").getAsInt());
        // Index 1 is the name column, so VARCHAR(20) shows size 20 and precision 0.
        assertEquals("{\"name\":\"name\",\"type\":\"VARCHAR\",\"size\":20,\"precision\":0}", resultSet.getAsJsonArray("columns").get(1).toString());
        // Each record is an array in select-list order. The bit becomes true, the datetime becomes
        // text with milliseconds, the null stays JSON null and the tinyint 3 stays a number.
        assertEquals("[1,\"pen\",1.5,true,\"2024-01-02T03:04:05.000\",null,3]", resultSet.getAsJsonArray("records").get(0).toString());
        assertTrue(json.get("exception").isJsonNull());
        // On failure, exception holds the message text; the test only looks for the missing
        // table's name in it.
        assertTrue(db.execute2json("select * from [dbo].[missing];").get("exception").getAsString().contains("missing"));
    }

    @Test
    void theBaseReaderReadsFieldsWithConditionsAndOrder() {
        A_DataBaseInterface base = db;
        // Reader is an inner class, so it is built from an instance with base.new. The two and()
        // conditions together keep pen (1.5) and pad (4), and ordering by price desc puts pad
        // first.
        A_DataBaseInterface.Reader reader = base.new Reader("[dbo].[item]")
                .field("[name]").field("[price]").and("[price] > 1").and("[sold] = 1").order("[price] desc");
        assertEquals(List.of("pad", "pen"), reader.read().result().getColumnData("name"));
        JsonObject json = reader.read2json().getAsJsonArray("results").get(0).getAsJsonObject();
        assertEquals("[[\"pad\",4.0],[\"pen\",1.5]]", json.get("records").toString());
    }

    @Test
    void selectAndCountHelpers() throws Exception {
        // The arguments are columns, table, condition, order, offset and row count. Offset 1 skips
        // pen, the first sold row by id, and fetching 1 row leaves pad.
        String sql = db.selectSql("[name]", "[dbo].[item]", "[sold] = 1", "[id]", 1L, 1L);
        assertEquals("select [name] from [dbo].[item] where [sold] = 1 order by [id] offset 1 rows fetch next 1 rows only;", sql);
        assertEquals("pad", db.execSelect("[name]", "[dbo].[item]", "[sold] = 1", "[id]", 1L, 1L).getString("name"));
        // With every optional part null the select reads all 3 rows.
        assertEquals(3, db.execSelect(null, "[dbo].[item]", null, null, null, null).rowsCount());
        // countSql takes the where clause with its WHERE keyword, unlike selectSql, which takes
        // only the condition.
        assertEquals("select count(*) as count from [dbo].[item] where [sold] = 1;", db.countSql("[dbo].[item]", "where [sold] = 1"));
        assertEquals(2, db.execCount("[dbo].[item]", "where [sold] = 1"));
        // execCount throws on a failing query instead of returning a count.
        assertThrows(SQLException.class, () -> db.execCount("[dbo].[missing]", null));
    }
}
