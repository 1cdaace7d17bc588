/*
 * Logs the SDK's REST layer in to the local driver server and opens a shift, so location tests can
 * send requests as an authenticated driver. The constructor logs in with email and password,
 * passes the user and token to the HTTP executor, then posts /shift. close shuts the NetFixture
 * and its server.
 */
package evlaria.location;

import com.google.gson.JsonObject;

import java.io.IOException;

import evlaria.NetFixture;
import evlaria.account.LoginResponse;
import evlaria.connection.http.api.ApiManager;
import evlaria.connection.http.base.BringgHttpRequestExecutor;
import evlaria.server.DriverApiServer;

/**
 * The SDK's REST API (as NetFixture wires it) logged in to the server stand-in as a driver on shift.
 */
public class ServerConnection implements AutoCloseable {
    private final NetFixture net = new NetFixture(null);
    public final DriverApiServer server = net.server;
    public final DriverApiServer.Driver driver = net.driver;
    public final BringgHttpRequestExecutor http = net.http;
    public final ApiManager api = net.api;

    public ServerConnection() throws IOException {
        LoginResponse login = api.loginWithEmail(driver.email, driver.password, null);
        // Without these credentials on the executor, the /shift post would carry no
        // authentication.
        http.onCredentialsUpdated(server.region(), login.getUser().getUser(), login.getUser().getUser().getAuthenticationToken(), null);
        http.sendAPIPostRequest("/shift", new JsonObject(), 0L);
    }

    @Override
    public void close() {
        net.close();
    }
}
