package cs.jdbc.driver;

import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;

import standin.StandInServer;

/** A stand-in server on a free port, and connections of alice to it with URL options. */
class StandIn {

    final StandInServer server;
    final int port;

    StandIn(String... options) throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed so the server can bind it.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        String[] args = java.util.Arrays.copyOf(options, options.length + 1);
        // The account alice:secret is passed after all options.
        args[options.length] = "alice:secret";
        server = StandInServer.start(port, args);
    }

    /**
     * options is appended to the query as is, so it must start with &.
     */
    java.sql.Connection connect(String options) throws SQLException {
        return DriverManager.getConnection("jdbc:telrator:dbapi/alice/secret@localhost:" + port
            + "?domain=composite&dataSource=ds" + options);
    }
}
