/*
 * Runs a short session against a SQL Server database on localhost: connects, creates a
 * three-column table, inserts three rows, updates one, deletes one, counts the rest, then reads
 * rows and prints them as a console table and as JSON. One connection serves every step, and
 * try-with-resources closes it even when a step throws.
 */
import com.torbemex.dbi.ColumnInfo;
import com.torbemex.dbi.DbResult;
import com.torbemex.dbi.impl.SqlServerInterface;

/*
 * The README's short example: the library used as a caller would, against SQL Server on localhost
 * (here the stand-in of stubs/).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        try (SqlServerInterface db = new SqlServerInterface()
                .address("localhost").name("example").username("sa").password("secret").out(null)) {
            db.connect();

            db.createTable("dbo", "fruit", new ColumnInfo[]{
                new ColumnInfo("id", "int identity", null, null).nullable(false).pk((short) 1),
                new ColumnInfo("name", "varchar", 40, null).identity(false).nullable(false),
                new ColumnInfo("price", "float", null, null).identity(false).nullable()
            });
            for (String name : new String[]{"apple", "banana", "cherry"}) {
                // The price is half the name's length, so apple gets 2.5 while banana and cherry
                // each get 3.0.
                Long id = db.create("dbo.fruit").value("name", name).value("price", name.length() * 0.5).goAndGetId();
                System.out.println("inserted " + name + " as id " + id);
            }

            db.update("dbo.fruit").value("price", 9.75).isEqual("name", "cherry").go();
            db.delete("dbo.fruit").isEqual("name", "banana").go();
            System.out.println("count: " + db.count("dbo.fruit").goGetCount());

            DbResult fruit = db.read("dbo.fruit").isGreater("price", 1).order("[name] DESC").go();
            System.out.println(fruit.toConsoleTable());
            System.out.println(fruit.toJson().toString());
        }
    }
}
