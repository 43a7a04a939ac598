/*
 * Connects with the URL in the first argument, runs the SQL in the second and prints each row as
 * label=value pairs joined by " | ", or the update count when no result set came back; once
 * opened, the connection is closed on every path, failures included.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * The driver's short example: connects with the URL given, runs the SQL given and prints the rows.
 *
 *   Example "jdbc:telrator:dbapi/alice/secret@localhost:9401?domain=composite&dataSource=ds" "SELECT ..."
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Connection connection = DriverManager.getConnection(args[0]);
        try {
            Statement statement = connection.createStatement();
            if (statement.execute(args[1])) {
                ResultSet rs = statement.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    // JDBC columns start at 1, so the loop runs up to the column count inclusive.
                    for (int i = 1; i <= md.getColumnCount(); i++)
                        row.append(i > 1 ? " | " : "").append(md.getColumnLabel(i)).append('=').append(rs.getString(i));
                    System.out.println(row);
                }
            }
            else
                System.out.println(statement.getUpdateCount() + " rows updated");
        }
        finally {
            connection.close();
        }
    }
}
