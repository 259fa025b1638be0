/*
 * Tests the table-level operations of SqlServerInterface on a line table: column metadata, the
 * primary key, insert, update and delete by a two-column key, truncate, create and drop.
 * @BeforeEach drops and rebuilds the table before every test, so each one starts from the same
 * three rows: (1,1,a), (1,2,b) and (2,1,c).
 */
package com.torbemex.dbi;

import com.torbemex.dbi.impl.SqlServerInterface;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TablesTest {

    /**
     * Lists every column in table order, including the identity id and the computed total, so the
     * tests can show that inserts accept values for columns that must not be written.
     */
    static final String[] ALL = {"orderId", "lineNo", "id", "qty", "price", "total", "note"};

    SqlServerInterface db;

    @BeforeEach
    void lines() throws SQLException {
        db = Db.connect("tables");
        // The drop comes first because every test rebuilds the table in the same "tables"
        // database. The key is (orderId, lineNo); id is an identity, qty defaults to 1 and total
        // is computed.
        db.execAndCheck("drop table if exists [dbo].[line]; create table [dbo].[line]([orderId] INT NOT NULL, [lineNo] INT NOT NULL,"
                + " [id] INT IDENTITY(1,1), [qty] INT DEFAULT 1, [price] DECIMAL(8,2),"
                + " [total] DECIMAL(10,2) GENERATED ALWAYS AS ([qty]*[price]), [note] VARCHAR(30),"
                + " CONSTRAINT [PK_line] PRIMARY KEY CLUSTERED ([orderId],[lineNo]));");
        // The 99 given for id and the 0 given for total are left out of the insert, as the insert
        // test confirms; 3 rows are reported.
        assertEquals(3, db.insertRecords("dbo", "line", ALL, new Object[][]{{1, 1, 99, 2, 1.5, 0, "a"}, {1, 2, 99, 3, 2, 0, "b"}, {2, 1, 99, 1, 10, 0, "c"}}));
    }

    static List<String> labels(ColumnInfo[] columns) {
        return Arrays.stream(columns).map(column -> column.label).toList();
    }

    List<String> notes() throws SQLException {
        // Returns the notes in key order, so the lists the tests expect are in a fixed order.
        return db.read("dbo.line").column("note").order("[orderId],[lineNo]").go().getColumnData("note");
    }

    @Test
    void columnInfoDescribesEachColumnAndThePrimaryKey() throws SQLException {
        ColumnInfo[] columns = db.getColumnInfo("dbo", "line");
        assertEquals(List.of(ALL), labels(columns));
        // pk holds a column's place in the key, so lineNo, the second key column, gets 2 and id,
        // outside the key, gets null.
        assertEquals((short) 2, columns[1].pk);
        assertEquals(false, columns[1].nullable);
        // position counts from 1, so id, the third column, is 3.
        assertEquals(3, columns[2].position);
        assertTrue(columns[2].identity && columns[2].isInteger());
        assertNull(columns[2].pk);
        // The default comes back as the text "1", not as a number.
        assertEquals("1", columns[3].defValue);
        assertEquals(DbResult.ColumnType.DECIMAL, columns[4].type);
        // DECIMAL(8,2) reads back as size 8, precision 2.
        assertEquals(8, columns[4].size);
        assertEquals(2, columns[4].precision);
        assertTrue(columns[5].computed && !columns[4].computed);
        assertEquals(DbResult.ColumnType.VARCHAR, columns[6].type);
        assertEquals(30, columns[6].size);
        assertTrue(columns[6].nullable);

        // Columns asked for by name come back in the order asked for, not in table order.
        assertEquals(List.of("note", "id"), labels(db.getColumnInfo("dbo", "line", new String[]{"note", "id"})));
        // primaryKey lists the key columns by their place in the key.
        assertEquals(List.of("orderId", "lineNo"), labels(db.primaryKey("dbo", "line")));
    }

    @Test
    void insertLeavesOutIdentityAndComputedColumns() throws SQLException {
        assertTrue(db.insertRecord("dbo", "line", ALL, new Object[]{3, 1, 99, 4, 0.5, 0, "d"}));
        DbResult rows = db.read("dbo.line").order("[id]").go();
        // The identity numbers rows 1 to 4 and ignores the 99s that were passed.
        assertEquals(List.of(1, 2, 3, 4), rows.getColumnData("id"));
        // total is qty*price with two decimals: 2*1.5=3.00, 3*2=6.00, 1*10=10.00 and 4*0.5=2.00.
        assertEquals(List.of("3.00", "6.00", "10.00", "2.00"), rows.stream().map(row -> row.getString("total")).toList());
    }

    @Test
    void updateByACompositePrimaryKey() throws SQLException {
        String[] columns = {"orderId", "lineNo", "note", "qty"};
        // The key columns come first in the list and pick each row; the other columns are set. Two
        // rows match, so b becomes x, c becomes y, and the count is 2.
        assertEquals(2, db.updateRecords("dbo", "line", columns, new Object[][]{{1, 2, "x", 5}, {2, 1, "y", 6}}));
        assertEquals(List.of("a", "x", "y"), notes());
        assertTrue(db.updateRecord("dbo", "line", columns, new Object[]{1, 1, "z", 7}));
        assertEquals(List.of("z", "x", "y"), notes());
        // The row updated to note z also got qty 7.
        assertEquals(7, db.read("dbo.line").isEqual("note", "z").go().getInteger("qty"));
    }

    @Test
    void deleteByACompositePrimaryKeyAndTruncate() throws SQLException {
        String[] key = {"orderId", "lineNo"};
        // Only key columns are given. Deleting (1,2) and (2,1) leaves the row with note a.
        assertEquals(2, db.deleteRecords("dbo", "line", key, new Object[][]{{1, 2}, {2, 1}}));
        assertEquals(List.of("a"), notes());
        assertTrue(db.deleteRecord("dbo", "line", key, new Object[]{1, 1}));
        assertEquals(List.of(), notes());

        // Null for id and total; those columns are left out anyway.
        db.insertRecord("dbo", "line", ALL, new Object[]{5, 5, null, 1, 1, null, "e"});
        assertTrue(db.truncateTable("dbo", "line"));
        assertEquals(0, db.count("dbo.line").goGetCount());
        // Truncating a missing table throws, where dropping one returns false.
        assertThrows(SQLException.class, () -> db.truncateTable("dbo", "missing"));
    }

    @Test
    void createTableAndDropTable() throws SQLException {
        // The pk positions 1 and 2 make (id, code) the key. The memo size of 9000 is only checked
        // to read back above 8000.
        assertTrue(db.createTable("dbo", "made", new ColumnInfo[]{
            new ColumnInfo("id", "int identity", null, null).nullable(false).pk((short) 1),
            new ColumnInfo("code", "varchar", 12, null).identity(false).nullable(false).pk((short) 2),
            new ColumnInfo("memo", "varchar", 9000, null).identity(false).nullable(true)
        }));
        ColumnInfo[] made = db.getColumnInfo("dbo", "made");
        assertTrue(made[0].identity);
        assertEquals(12, made[1].size);
        assertFalse(made[1].nullable);
        assertTrue(made[2].size > 8000);
        assertEquals(List.of("id", "code"), labels(db.primaryKey("dbo", "made")));
        // Creating a table that already exists throws SQLException.
        assertThrows(SQLException.class, () -> db.createTable("dbo", "made", made));

        assertTrue(db.dropTable("dbo", "made"));
        // After the drop, getColumnInfo gives an empty array instead of throwing, and a second
        // drop returns false.
        assertEquals(0, db.getColumnInfo("dbo", "made").length);
        assertFalse(db.dropTable("dbo", "made"));
    }
}
