/*
 * Tests AuthenticationExecutor against a MockWebServer that listens on the port of
 * main.service.url. The dispatcher serves the provider list from providersJson. It answers every
 * other path with 200 when the path starts with /accepting/ and with 403 otherwise, and records
 * that path together with its Authorization header. The listener appends each outcome to results
 * as a string, so index 0 holds the load report and later entries hold authentication outcomes.
 * Each helper starts a call and then settles, giving real time and the main looper time to deliver
 * the callbacks.
 */
package com.jalrizo.swisspost.android.logic.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrizo.swisspost.android.StandInTestBase;
import com.jalrizo.swisspost.android.domain.model.IncaMailProviders;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main service, played by a MockWebServer at main.service.url: its plain provider list, and
 * the login check of each provider, answering as each test says.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationExecutorTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Synchronized because the dispatcher adds entries on the server's threads while the test
     * thread reads them.
     */
    private final List<String> loginPaths = Collections.synchronizedList(new ArrayList<>());
    private final List<String> results = new ArrayList<>();
    private String providersJson;
    private AuthenticationExecutor executor;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matched exactly, so only the list path serves the JSON.
                if (request.getPath().equals("/static/incamail-providers.json")) {
                    return new MockResponse().setBody(providersJson);
                }
                loginPaths.add(request.getPath() + " " + request.getHeader("Authorization"));
                // The check path is the provider path followed by /rs/user/v1/valid. A provider at
                // /accepting therefore gets 200, but /accepting-too gets 403 because its path does
                // not start with /accepting/.
                return new MockResponse().setResponseCode(request.getPath().startsWith("/accepting/") ? 200 : 403);
            }
        });
        // Bound to loopback on the port the executor reads from main.service.url, so that port
        // must be free when the test starts.
        server.start(InetAddress.getByName("127.0.0.1"), URI.create(System.getProperty("main.service.url")).getPort());
        // The app version that is compared with each provider's androidAppVersion.
        executor = new AuthenticationExecutor("5.0.0");
        executor.setListener(new AuthenticationExecutor.AuthenticationListener() {
            @Override
            public void loadProvidersTerminated(boolean success, IncaMailProviders providers) {
                results.add("loaded " + success + " " + providers.getImServiceProviders().size());
            }

            @Override
            public void authenticationTerminated(AuthenticationResult result, String providerUrl, String username, String password) {
                // The tests expect the provider URL here on success, null after a refusal or
                // connection problem, and the app link when an update is needed.
                results.add(result + " " + providerUrl);
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static String provider(String url, String appVersion) {
        // Builds one provider entry. Its display name is its URL and its app link is the URL plus
        // /app.
        return "{\"url\":\"" + url + "\",\"rang\":0,\"name\":{\"default\":\"" + url + "\"},\"androidAppVersion\":\"" + appVersion + "\",\"androidAppLink\":\"" + url + "/app\"}";
    }

    private void loadProviders(String... providers) throws InterruptedException {
        // Set before loading, because the dispatcher reads the field when the request arrives.
        providersJson = "{\"imServiceProviders\":[" + String.join(",", providers) + "]}";
        executor.loadPlainProviders();
        // settle sleeps 20 × 50 ms = 1 s of real time while advancing the looper; the call must
        // finish within that.
        StandInTestBase.settle();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private void authenticate() throws InterruptedException {
        executor.executeAuthentication("user@mailservice.example", "secret");
        StandInTestBase.settle();
    }

    @Test
    public void loadPlainProvidersReportsTheList() throws InterruptedException {
        loadProviders(provider(url("/accepting"), "5.0.0"), provider(url("/refusing"), "5.0.0"));

        assertEquals(Collections.singletonList("loaded true 2"), results);
        assertTrue(executor.canExecuteAuthentication());
    }

    @Test
    public void walkEndsAtFirstProviderAcceptingTheBasicCredentials() throws InterruptedException {
        loadProviders(provider(url("/refusing"), "5.0.0"), provider(url("/accepting"), "5.0.0"), provider(url("/accepting-too"), "5.0.0"));
        authenticate();

        assertEquals("SUCCESS " + url("/accepting"), results.get(1));
        String authorization = Credentials.basic("user@mailservice.example", "secret");
        // Only two checks were sent, both with the same Basic header, which shows the walk stops
        // at the first acceptance and never asks the third provider.
        assertEquals(Arrays.asList("/refusing/rs/user/v1/valid " + authorization, "/accepting/rs/user/v1/valid " + authorization), loginPaths);
    }

    @Test
    public void walkEndsWithLastRefusalOrConnectionProblemAfterTransportFailures() throws InterruptedException {
        // The second provider is expected to fail to connect. An earlier refusal outranks that
        // failure, so the outcome is WRONG_CREDENTIALS.
        loadProviders(provider(url("/refusing"), "5.0.0"), provider("http://127.0.0.1:1/closed", "5.0.0"));
        authenticate();
        assertEquals("WRONG_CREDENTIALS null", results.get(1));

        // Cleared so the new load report and outcome can be compared as a whole list.
        results.clear();
        loadProviders(provider("http://127.0.0.1:1/closed", "5.0.0"));
        authenticate();
        assertEquals(Arrays.asList("loaded true 1", "CONNECTION_PROBLEM null"), results);
    }

    @Test
    public void providerNeedingNewerAppStopsWalkWithItsLink() throws InterruptedException {
        // The middle provider requires 6.0.0, which is above the executor's 5.0.0. The walk stops
        // there before sending any check to it, so only the first provider was asked.
        loadProviders(provider(url("/refusing"), "5.0.0"), provider(url("/newer"), "6.0.0"), provider(url("/accepting"), "5.0.0"));
        authenticate();

        assertEquals("APP_MUST_BE_UPDATED " + url("/newer") + "/app", results.get(1));
        assertEquals(1, loginPaths.size());
    }

    @Test
    public void storedProviderIsTheOnlyOneTried() throws InterruptedException {
        loadProviders(provider(url("/accepting"), "5.0.0"), provider(url("/refusing"), "5.0.0"));
        // Set after loading. Only the stored provider is asked, even though an accepting one is
        // listed first.
        executor.setProviderUrl(url("/refusing"));
        authenticate();

        assertEquals("WRONG_CREDENTIALS null", results.get(1));
        assertEquals(1, loginPaths.size());

        // A URL that is not in the list is still tried. Its check path starts with /accepting/, so
        // it succeeds.
        executor.setProviderUrl(url("/accepting/unlisted"));
        authenticate();
        assertEquals("SUCCESS " + url("/accepting/unlisted"), results.get(2));
    }
}
