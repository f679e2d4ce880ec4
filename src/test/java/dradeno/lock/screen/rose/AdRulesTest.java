/*
 * Runs a local HTTP server on the port of the app's ads_service_url and answers every request with
 * one fixed body. It then starts the launcher and checks what the grid list shows. A reply with
 * success 0, or one that is not JSON, must leave the grid without an adapter. An ad without
 * package_name must end the list at the ads before it.
 */
package dradeno.lock.screen.rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.net.Uri;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the ad helpers make of answers that the stand-in never gives. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    private HttpServer server;
    /**
     * The server's threads increment it and the test thread reads it, hence volatile.
     */
    private volatile int answered;

    /** Serves the body to every request, on the port the app's setting names. */
    private void serve(final String body) throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ads_service_url)).getPort();
        // A backlog of 0 lets the server choose its default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            answered++;
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The launcher's grid ads once every request is answered and the answers had time to arrive. */
    private ListView gridAdsAfterAnswers() throws Exception {
        Activity launcher = Host.startLauncher();
        // Waits for at least three answered requests and then settles. An empty grid then means
        // nothing was delivered, not that the ads had yet to arrive.
        Host.waitFor(() -> answered >= 3);
        Host.settle();
        return launcher.findViewById(R.id.list_grid_ads);
    }

    @Test
    public void successZeroDeliversNothing() throws Exception {
        serve("{\"success\":0,\"data\":[{\"app_name\":\"A\",\"package_name\":\"a\",\"app_icon\":\"i\"}]}");
        assertNull(gridAdsAfterAnswers().getAdapter());
    }

    @Test
    public void replyThatIsNotJsonDeliversNothing() throws Exception {
        serve("<html>busy</html>");
        assertNull(gridAdsAfterAnswers().getAdapter());
    }

    @Test
    public void adWithAMissingFieldEndsTheListButKeepsTheAdsBeforeIt() throws Exception {
        serve("{\"success\":1,\"data\":[{\"app_name\":\"A\",\"package_name\":\"a\",\"app_icon\":\"i\"},"
                + "{\"app_name\":\"B\",\"app_icon\":\"i\"},"
                + "{\"app_name\":\"C\",\"package_name\":\"c\",\"app_icon\":\"i\"}]}");
        final ListView grid = Host.startLauncher().findViewById(R.id.list_grid_ads);
        Host.waitFor(() -> grid.getAdapter() != null);
        // Ad B lacks package_name, so only A shows, and C after it is dropped too.
        assertEquals(Collections.singletonList("A"), Host.names(grid));
    }
}
