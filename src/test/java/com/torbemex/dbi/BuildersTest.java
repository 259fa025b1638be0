/*
 * Exercises the fluent read, count, create, update and delete builders of SqlServerInterface
 * against one database opened once for the class. people() creates and fills the person and city
 * tables once, and no test writes to them. tasks() drops and recreates the task table before every
 * test, so the task tests start empty with identities from 1. Some tests only compare generated
 * SQL through sql() or getWhereClause(). Others run a go variant and inspect the DbResult.
 */
package com.torbemex.dbi;

import com.google.gson.JsonObject;
import com.torbemex.dbi.impl.SqlServerInterface;
import com.torbemex.dbi.smartrecord.RecordField;
import com.torbemex.dbi.smartrecord.SmartRecord;
import com.torbemex.utilities.JSON;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import static org.junit.jupiter.api.Assertions.*;

class BuildersTest {

    /**
     * The test expects getNewRecord and getNewRecords to fill these two fields from the inserted
     * task row. The done and tags columns have no field here.
     */
    public static class Task extends SmartRecord {
        @RecordField
        Integer id;
        @RecordField
        String title;
    }

    /**
     * Shared by every test in the class, opened once in people() and not closed here.
     */
    static SqlServerInterface db;

    @BeforeAll
    static void people() throws SQLException {
        db = Db.connect("builders");
        // Ids 1 to 4 follow the insert order ann, bob, cid, dee. cid has no city and no pwd, and
        // dee has a city but no pwd. The joins, isNotNull and isNotSha512 checks rely on these
        // nulls.
        db.execAndCheck("create table [dbo].[person]([id] INT IDENTITY(1,1) PRIMARY KEY, [name] VARCHAR(20), [age] INT, [city] VARCHAR(20), [pwd] VARBINARY(64));"
                + "create table [dbo].[city]([name] VARCHAR(20) PRIMARY KEY, [country] VARCHAR(20));"
                + "insert into [dbo].[city] values('Lyon','FR'),('Oslo','NO');"
                + "insert into [dbo].[person]([name],[age],[city],[pwd]) values('ann',30,'Lyon',HASHBYTES('SHA2_512','s1')),"
                + "('bob',25,'Oslo',HASHBYTES('SHA2_512','s2')),('cid',40,null,null),('dee',35,'Lyon',null);");
    }

    @BeforeEach
    void tasks() throws SQLException {
        // Recreating the table rather than deleting its rows resets the IDENTITY seed. The id
        // checks below rely on this: ids 1, 2 and 3 in order, and row 3 being c.
        db.execAndCheck("drop table if exists [dbo].[task]; create table [dbo].[task]([id] INT IDENTITY(1,1) PRIMARY KEY, [title] VARCHAR(30), [done] BIT, [tags] VARCHAR(30));");
    }

    /**
     * Runs the reader and returns its name column in row order.
     */
    static List<Object> names(SqlServerInterface.Reader reader) throws SQLException {
        return reader.go().getColumnData("name");
    }

    @Test
    void readSelectsColumnsExpressionsJoinsAndPages() throws SQLException {
        // Ages above 28 are ann 30, cid 40 and dee 35, and the descending order gives cid, dee,
        // ann. The single-value getters read the first row, cid, so years is 40 and twice is 40 *
        // 2 = 80.
        DbResult adults = db.read("dbo.person").column("name").column("age", "years").expression("[age] * 2", "twice")
                .isGreater("age", 28).order("[age] DESC").go();
        assertEquals(List.of("cid", "dee", "ann"), adults.getColumnData("name"));
        assertEquals(40, adults.getInteger("years"));
        assertEquals(80, adults.getInteger("twice"));

        assertEquals(List.of("Lyon", "Oslo"), db.read("dbo.person").column("city").distinct().isNotNull("city").order("[city]").go().getColumnData("city"));
        // Rows ordered by id are ann, bob, cid, dee. top(2) takes ann and bob. page(1, 2) yields
        // cid and dee, so pages count from 0 and the second argument is the page size. offset(1,
        // 1) skips one row and takes one.
        assertEquals(List.of("ann", "bob"), names(db.read("dbo.person").column("name").top(2).order("[id]")));
        assertEquals(List.of("cid", "dee"), names(db.read("dbo.person").column("name").order("[id]").page(1, 2)));
        assertEquals(List.of("bob"), names(db.read("dbo.person").column("name").order("[id]").offset(1, 1)));

        // allColumnsOf("city") puts city's name and country first, followed by person.name aliased
        // as who. Only bob lives in Oslo, the one NO city.
        DbResult joined = db.read("dbo.person").allColumnsOf("city").column("person.name", "who")
                .join("dbo.city", "[person].[city] = [city].[name]").isEqual("country", "NO").go();
        assertEquals(List.of("name", "country", "who"), Arrays.stream(joined.columnInfos).map(c -> c.label).toList());
        assertEquals("bob", joined.getString("who"));
        // leftJoin keeps cid, whose city is null, so the third country is null. innerJoin drops
        // cid, and distinct folds the two Lyon rows into one.
        assertEquals(Arrays.asList("FR", "NO", null, "FR"), db.read("dbo.person").column("city.country", "country")
                .leftJoin("dbo.city", "[person].[city] = [city].[name]").order("[person].[id]").go().getColumnData("country"));
        assertEquals(List.of("Lyon", "Oslo"), db.read("dbo.person").column("city.name", "name")
                .innerJoin("dbo.city", "[person].[city] = [city].[name]").distinct().order("[city].[name]").go().getColumnData("name"));
        // The full outer join is only checked as SQL text and is not executed.
        assertTrue(db.read("dbo.person").outerJoin("dbo.city", "[person].[city] = [city].[name]").sql().contains("[person] FULL OUTER JOIN [dbo].[city] ON"));
    }

    @Test
    void topOffsetAndOrderResetEachOther() {
        // top(3) after offset(1, 2) drops the offset, leaving TOP and ORDER BY; the two spaces
        // before TOP are part of the expected text. offset(4) with one argument drops TOP again
        // and adds OFFSET 4 ROWS with no FETCH. order(null) removes ORDER BY and the offset with
        // it.
        SqlServerInterface.Reader reader = db.read("dbo.person").order("[id]").offset(1, 2).top(3);
        assertEquals("SELECT  TOP(3) * FROM [dbo].[person] ORDER BY [id];", reader.sql());
        assertEquals("SELECT * FROM [dbo].[person] ORDER BY [id] OFFSET 4 ROWS;", reader.offset(4).sql());
        assertEquals("SELECT * FROM [dbo].[person];", reader.order(null).sql());
    }

    @Test
    void goWithOnExceptionHandsTheFailureOn() {
        // Each go variant given a handler returns null instead of throwing and hands the
        // SQLException to it. The six calls on a missing table therefore leave six entries.
        List<SQLException> failures = new ArrayList<>();
        assertNull(db.read("dbo.missing").go(failures::add));
        assertNull(db.create("dbo.missing").value("a", 1).go(failures::add));
        assertNull(db.create("dbo.missing").value("a", 1).goAndGetId(failures::add));
        assertNull(db.create("dbo.missing").value("a", 1).goAndGetNewRecords(failures::add));
        assertNull(db.update("dbo.missing").value("a", 1).goAndGetUpdateCount(failures::add));
        assertNull(db.delete("dbo.missing").isEqual("a", 1).goAndGetDeleteCount(failures::add));
        assertEquals(6, failures.size());
    }

    @Test
    void countCountsRowsOrColumnValues() throws SQLException {
        assertEquals(4, db.count("dbo.person").goGetCount());
        SqlServerInterface.Counter inLyon = db.count("dbo.person");
        // The condition is set as a separate statement and not chained, yet it stays on the
        // counter: only ann and dee live in Lyon, giving 2.
        inLyon.isEqual("city", "Lyon");
        assertEquals(2, inLyon.goGetCount());
        SqlServerInterface.Counter withCity = db.count("dbo.person");
        // Counting a column counts its non-null values: 3, because cid has no city. withCity is
        // reused, so adding age yields one count per column, labelled with the column name plus
        // _count: city 3 and age 4.
        withCity.column("city");
        assertEquals(3, withCity.goGetCount());
        DbResult counts = withCity.column("age").go();
        assertEquals(List.of(3, 4), List.of(counts.getInteger("city_count"), counts.getInteger("age_count")));
    }

    @Test
    void createInsertsPairsMapsRecordsAndJson() throws SQLException {
        // values takes alternating name and value arguments.
        db.create("dbo.task").values("title", "pairs", "done", true).go();
        // notNullValue with a null value adds no column, so done stays null in this second row.
        db.create("dbo.task").values(Map.of("title", "map")).notNullValue("done", null).go();
        DbResult.Record pairs = db.read("dbo.task").isEqual("title", "pairs").go().record();
        // The test expects done to come out true here, the same as the done value in the pairs
        // record passed in.
        db.create("dbo.task").value("title", "record").value("done", pairs).go();
        // remove("tags") takes that key out before the insert, so the json row's tags stays null,
        // as checked below at index 3, counted from zero.
        db.create("dbo.task").values(JSON.parse("{\"title\":\"json\",\"done\":false,\"tags\":\"x\"}")).remove("tags").go();
        // A create with no values still inserts a row, whose title and done are null.
        db.create("dbo.task").go();
        DbResult tasks = db.read("dbo.task").order("[id]").go();
        assertEquals(Arrays.asList("pairs", "map", "record", "json", null), tasks.getColumnData("title"));
        assertEquals(Arrays.asList(true, null, true, false, null), tasks.getColumnData("done"));
        assertNull(tasks.get(3, "tags"));
    }

    @Test
    void createGivesTheNewIdAndRecords() throws SQLException {
        // The table is fresh, so the first identity is 1, returned as a Long.
        assertEquals(1L, db.create("dbo.task").value("title", "first").goAndGetId());
        SqlServerInterface.Creator creator = db.create("dbo.task").value("title", "second");
        // After goAndGetNewRecords, the same creator gives the inserted row back as a Task through
        // getNewRecord and getNewRecords. Its id is 2.
        DbResult created = creator.goAndGetNewRecords();
        assertEquals(2, created.getInteger("id"));
        Task task = creator.getNewRecord(new Task());
        assertEquals("second", task.title);
        assertEquals(List.of(2), creator.getNewRecords(Task.class).stream().map(t -> t.id).toList());
        assertEquals(3, db.create("dbo.task").goAndGetNewRecords().getInteger("id"));

        // insertId() puts SET IDENTITY_INSERT ON before the INSERT so the explicit id 50 is
        // accepted. startsWith is used because more SQL follows the INSERT in the text.
        SqlServerInterface.Creator explicit = db.create("dbo.task").insertId().value("id", 50).value("title", "fixed");
        assertTrue(explicit.sql().startsWith("SET IDENTITY_INSERT [dbo].[task] ON;\nINSERT INTO [dbo].[task]([id],[title]) VALUES(50,'fixed');"));
        explicit.go();
        assertEquals("fixed", db.read("dbo.task").isEqual("id", 50).go().getString("title"));
    }

    @Test
    void updateSetsValuesByWhereOrKeys() throws SQLException {
        db.execAndCheck("insert into [dbo].[task]([title]) values('a'),('b'),('c');");
        // a, b and c get ids 1 to 3. Every title except c is updated, so a and b change and the
        // count is 2.
        assertEquals(2, db.update("dbo.task").value("done", true).isNotEqual("title", "c").goAndGetUpdateCount());
        JsonObject change = JSON.parse("{\"id\":3,\"title\":\"C\"}").getAsJsonObject();
        // keys(change, "id") makes id = 3 the row selector, so only c is retitled to C and the
        // count is 1.
        assertEquals(1, db.update("dbo.task").values(change).keys(change, "id").goAndGetUpdateCount());
        assertEquals(List.of("a", "b", "C"), db.read("dbo.task").order("[id]").go().getColumnData("title"));
        // Even without a handler, a failing goAndGetUpdateCount returns null here rather than
        // throwing.
        assertNull(db.update("dbo.missing").isEqual("id", 1).goAndGetUpdateCount());
    }

    @Test
    void deleteGivesTheDeleteCount() throws SQLException {
        db.execAndCheck("insert into [dbo].[task]([title]) values('a'),('b'),('c');");
        assertEquals(2, db.delete("dbo.task").isIn("title", List.of("a", "c")).goAndGetDeleteCount());
        assertEquals(List.of("b"), db.read("dbo.task").go().getColumnData("title"));
    }

    /**
     * Applies the conditions to a Reader on table t and returns only its WHERE text, without
     * executing anything. The text is null when no condition is active.
     */
    static String where(UnaryOperator<SqlServerInterface.Reader> conditions) {
        return conditions.apply(db.read("t")).getWhereClause();
    }

    @Test
    void whereConditionsWriteTheirSql() {
        // Each condition is wrapped in parentheses. Strings go in single quotes with inner quotes
        // doubled: x'y becomes 'x''y'.
        assertEquals("([a] = 'x''y')", where(r -> r.isEqual("a", "x'y")));
        assertEquals("([a] != 1)", where(r -> r.isNotEqual("a", 1)));
        assertEquals("([a] > 1)", where(r -> r.isGreater("a", 1)));
        assertEquals("([a] <= 1)", where(r -> r.isNotGreater("a", 1)));
        assertEquals("([a] < 1)", where(r -> r.isLess("a", 1)));
        assertEquals("([a] >= 1)", where(r -> r.isNotLess("a", 1)));
        assertEquals("([a] LIKE 'x%')", where(r -> r.isLike("a", "x%")));
        assertEquals("([a] NOT LIKE 'x%')", where(r -> r.isNotLike("a", "x%")));
        assertEquals("([a] IN (1,2))", where(r -> r.isIn("a", List.of(1, 2))));
        assertEquals("([a] NOT IN (1))", where(r -> r.isNotIn("a", List.of(1))));
        // In CC, OC, CO and OO, the first letter tells whether the lower bound is closed
        // (inclusive) or open, and the second letter does the same for the upper bound. The Not
        // forms render the complement as an OR of the two outside ranges.
        assertEquals("([a] >= 1 AND [a] <= 2)", where(r -> r.isBetweenCC("a", 1, 2)));
        assertEquals("([a] > 1 AND [a] <= 2)", where(r -> r.isBetweenOC("a", 1, 2)));
        assertEquals("([a] >= 1 AND [a] < 2)", where(r -> r.isBetweenCO("a", 1, 2)));
        assertEquals("([a] > 1 AND [a] < 2)", where(r -> r.isBetweenOO("a", 1, 2)));
        assertEquals("([a] < 1 OR [a] > 2)", where(r -> r.isNotBetweenCC("a", 1, 2)));
        assertEquals("([a] <= 1 OR [a] > 2)", where(r -> r.isNotBetweenOC("a", 1, 2)));
        assertEquals("([a] < 1 OR [a] >= 2)", where(r -> r.isNotBetweenCO("a", 1, 2)));
        assertEquals("([a] <= 1 OR [a] >= 2)", where(r -> r.isNotBetweenOO("a", 1, 2)));
        assertEquals("([a] IS NULL)", where(r -> r.isNull("a")));
        assertEquals("([a] IS NOT NULL)", where(r -> r.isNotNull("a")));
        // The hash is computed by the server with HASHBYTES SHA2_512 over the given text.
        assertEquals("([a] = HASHBYTES('SHA2_512','s'))", where(r -> r.isSha512("a", "s")));
        assertEquals("([a] != HASHBYTES('SHA2_512','s'))", where(r -> r.isNotSha512("a", "s")));
    }

    @Test
    void whereChainsAndSkipsConditionsThatAreOff() throws SQLException {
        // An and/or form wraps everything built so far before adding to it, so conditions combine
        // strictly left to right as ((a) AND (b)) OR (c).
        assertEquals("(([a] = 1) AND ([b] < 2)) OR ([c] IS NULL)", where(r -> r.isEqual("a", 1).andIsLess("b", 2).orIsNull("c")));
        // The conditions therefore read as (ann or bob) and age > 28, and bob, at 25, drops out.
        assertEquals(List.of("ann"), names(db.read("dbo.person").isEqual("name", "ann").orIsEqual("name", "bob").andIsGreater("age", 28)));
        // A plain is-condition after another replaces it instead of being ANDed.
        assertEquals("([b] = 2)", where(r -> r.isEqual("a", 1).isEqual("b", 2)));
        // A false first argument switches a condition off, so only a = 1 remains.
        assertEquals("([a] = 1)", where(r -> r.isEqual("a", 1).andIsEqual(false, "b", 2).orIsNull(false, "c")));
        // Switched-off conditions and empty IN and NOT IN lists add nothing, leaving no WHERE text
        // at all.
        assertNull(where(r -> r.isEqual(false, "a", 1).isIn("b", List.of()).isNotIn("c", List.of()).where(false, "1=1")));
        // orWhere adds its raw SQL as given, only wrapped in parentheses.
        assertEquals("([a] = 1) OR (x > 2)", where(r -> r.isEqual("a", 1).orWhere("x > 2")));

        assertEquals(List.of("ann"), names(db.read("dbo.person").isSha512("pwd", "s1")));
        // Only bob is returned: cid and dee have a null pwd, and != against NULL is not true in
        // SQL.
        assertEquals(List.of("bob"), names(db.read("dbo.person").isNotSha512("pwd", "s1")));
        // The empty orIsIn adds nothing, so only ages 30 to 35 inclusive remain: ann at 30 and dee
        // at 35.
        assertEquals(List.of("ann", "dee"), names(db.read("dbo.person").isBetweenCC("age", 30, 35).orIsIn("name", List.of()).order("[id]")));
    }

    @Test
    void splitSqlSplitsAtSemicolonsOutsideStrings() {
        // The semicolon inside the quoted string does not split. The trailing semicolon leaves an
        // empty last piece, and the leading space of the second piece is kept.
        assertEquals(List.of("insert into t values('a;b')", " select 1", ""), SqlServerInterface.splitSql("insert into t values('a;b'); select 1;"));
    }

    @Test
    void storedProcedureHelpers() throws Exception {
        A_DataBaseInterface.Credentials credentials = new A_DataBaseInterface.Credentials(JSON.parse("{\"username\":\"o'neil\",\"password\":\"pw\"}").getAsJsonObject());
        // Parameters given through par render as @name = 'value' with spaces, and the number 2 is
        // quoted too. Credentials append @username and @password with no spaces, and the quote in
        // o'neil is doubled.
        assertEquals("exec login @app = 'shop', @version = '2', @username='o''neil',@password='pw';",
                new A_DataBaseInterface.Exec("login").par("app", "shop").par("version", 2).par(credentials).toSql());
        // A missing username or password renders as null, unquoted.
        assertEquals("@username=null,@password=null", new A_DataBaseInterface.Credentials(new JsonObject()).toParams());

        // super(bundle) is what runs parse, since user is already 7 once construction ends. user
        // has no initializer, and Java runs field initializers after super(), so adding one would
        // overwrite the parsed value.
        class Login extends A_DataBaseInterface.OpResult {
            Integer user;

            Login(DbResultsBundle bundle) {
                super(bundle);
            }

            protected void parse(DbResultsBundle bundle) {
                user = bundle.result().getInteger("user");
            }
        }
        // A success bit of 1 sets all three flags, and parse reads the user column.
        Login ok = new Login(db.execute("select cast(1 as bit) as success, null as errorMessage, 7 as [user];"));
        assertTrue(ok.dbSuccess && ok.opSuccess && ok.parseSuccess);
        assertEquals(7, ok.user);
        // A success bit of 0 clears opSuccess and parseSuccess and keeps the errorMessage for
        // toJson.
        Login refused = new Login(db.execute("select cast(0 as bit) as success, 'locked' as errorMessage;"));
        assertFalse(refused.opSuccess || refused.parseSuccess);
        assertEquals("locked", refused.toJson().get("errorMessage").getAsString());
        // A failing statement clears dbSuccess, and the SQLException text, which names the missing
        // table, appears as dbException.
        Login failed = new Login(db.execute("select * from [dbo].[missing];"));
        assertFalse(failed.dbSuccess);
        assertTrue(failed.toJson().get("dbException").getAsString().contains("missing"));
    }
}
