package standin;

/*
 * STAND-IN FOR AN APPLICATION SERVER'S JNDI NAMING CONTEXT, for tests and the example only (never used by src/main).
 * Named in stubs/resources/jndi.properties, it makes new InitialContext() look up java:/comp/env/<name>
 * as a DataSource that opens jdbc:sqlserver://localhost;databaseName=<name> through DriverManager,
 * that is on the SQL Server stand-in (SqlServerDriver).
 */

import java.sql.DriverManager;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

public class JndiContextFactory implements InitialContextFactory {

    private static final String ENV = "java:/comp/env/";

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return SqlServerDriver.proxy(Context.class, (method, args) -> {
            final String name = args != null && args.length == 1 ? args[0].toString() : "";
            if (!method.getName().equals("lookup") || !name.startsWith(ENV)) {
                throw new NameNotFoundException(method.getName() + " " + name);
            }
            return SqlServerDriver.proxy(DataSource.class, (dsMethod, dsArgs) -> {
                if (!dsMethod.getName().equals("getConnection")) {
                    throw new UnsupportedOperationException(dsMethod.getName());
                }
                return DriverManager.getConnection("jdbc:sqlserver://localhost;databaseName=" + name.substring(ENV.length()));
            });
        });
    }
}
