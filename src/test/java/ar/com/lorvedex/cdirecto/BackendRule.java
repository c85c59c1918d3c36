package ar.com.lorvedex.cdirecto;

import org.junit.rules.ExternalResource;

import ar.com.lorvedex.cdirecto.backend.BackendServer;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;

/**
 * Test helper: starts the backend stand-in on a free port of 127.0.0.1 once per test class, points
 * the app at it (DatabaseHandler.setServer) and stops it after the class. Use it as
 * {@code @ClassRule public static final BackendRule backend = new BackendRule();}
 * (Robolectric runs class rules inside its sandbox, so the app's statics are the ones set).
 */
public class BackendRule extends ExternalResource {
    private BackendServer server;

    public BackendServer server() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        server = new BackendServer();
        server.start(0);
        DatabaseHandler.setServer(server.baseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        server = null;
    }
}
