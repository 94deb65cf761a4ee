/*
 * Checks ProviderSelectionActivity and its ProviderSelectionFragment against the provider list
 * served at standIn's URL. Providers appear as buttons in incaMailProvidersContainer. A tap stores
 * the provider and opens the web view, and a provider needing a newer app gets a dialog. A longer
 * press reveals more providers, the list is fetched once, and a missing list shows a connection
 * message. openSelection calls settle before any lookup, so buttons built after the fetch are
 * present.
 */
package com.jalrizo.swisspost.android.presentation.providerselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.StandInTestBase;
import com.jalrizo.swisspost.android.persistence.StoreCredentials;
import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mailservice.MailServiceStandIn;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ProviderSelectionActivityTest extends StandInTestBase {

    private Activity selection;

    private ViewGroup openSelection() throws InterruptedException {
        selection = Robolectric.buildActivity(ProviderSelectionActivity.class).setup().get();
        settle();
        return selection.findViewById(R.id.incaMailProvidersContainer);
    }

    /**
     * Returns the button whose text equals the name, and fails the test with an AssertionError
     * when none matches.
     */
    private Button provider(String name) throws InterruptedException {
        ViewGroup providers = openSelection();
        for (int i = 0; i < providers.getChildCount(); i++) {
            Button button = (Button) providers.getChildAt(i);
            if (button.getText().toString().equals(name)) {
                return button;
            }
        }
        throw new AssertionError(name + " is not shown");
    }

    /**
     * Calls showAvailableProviders directly on the first fragment's model with the given press
     * length. It reads the button texts in container order right after that call, without settle.
     */
    private List<String> shownAfterPress(long duration) throws InterruptedException {
        ProviderSelectionFragment fragment = (ProviderSelectionFragment) ((ProviderSelectionActivity) selection)
                .getSupportFragmentManager().getFragments().get(0);
        fragment.model.showAvailableProviders(duration);
        ViewGroup providers = selection.findViewById(R.id.incaMailProvidersContainer);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < providers.getChildCount(); i++) {
            names.add(((Button) providers.getChildAt(i)).getText().toString());
        }
        return names;
    }

    @Test
    public void tappingProviderStoresItAndOpensWebViewOnIt() throws InterruptedException {
        provider("Provider B").performClick();

        Intent next = nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(standIn.getUrl() + "/provider-b", next.getStringExtra(WebViewActivity.EXTRA_PROVIDED_URL));
        assertEquals(standIn.getUrl() + "/provider-b", new StoreCredentials(application).getProviderUrl());
        assertTrue(selection.isFinishing());
    }

    /**
     * Thresholds traced: 2000 shows A, B and E, 2001 adds C, 4000 changes nothing and 4001 adds D.
     * A press of exactly 2000 or 4000 therefore stays below the next rank.
     */
    @Test
    public void longerPressesShowHigherRanks() throws InterruptedException {
        openSelection();
        assertEquals(Arrays.asList("Provider A", "Provider B", "Provider E"), shownAfterPress(2000));
        assertEquals(Arrays.asList("Provider A", "Provider B", "Provider C", "Provider E"), shownAfterPress(2001));
        assertEquals(Arrays.asList("Provider A", "Provider B", "Provider C", "Provider E"), shownAfterPress(4000));
        assertEquals(Arrays.asList("Provider A", "Provider B", "Provider C", "Provider D", "Provider E"), shownAfterPress(4001));
    }

    @Test
    public void providerNeedingNewerAppShowsUpdateDialog() throws InterruptedException {
        provider("Provider E").performClick();
        // Waits for the work started by the click before checking that no activity started and
        // that a dialog is shown.
        settle();

        assertNull(nextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void recreationKeepsOneSelectionScreen() throws InterruptedException {
        ActivityController<ProviderSelectionActivity> controller = Robolectric.buildActivity(ProviderSelectionActivity.class).setup();
        settle();
        controller.recreate();

        // Recreation must not add a second fragment on top of the restored one.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    /**
     * The list server is replaced by a MockWebServer on the same port with five signed empty-list
     * responses queued, so repeated fetches would succeed. A request count of 1 shows the empty
     * list is not fetched again.
     */
    @Test
    public void emptyListIsFetchedOnce() throws Exception {
        standIn.stop();
        MockWebServer server = new MockWebServer();
        // Signed with signer.p12 from MailServiceStandIn's directory, the key SignedFileTest
        // accepts.
        byte[] emptyList = MailServiceStandIn.sign("{\"imServiceProviders\":[]}".getBytes(), MailServiceStandIn.DIRECTORY.resolve("signer.p12"));
        for (int i = 0; i < 5; i++) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(emptyList)));
        }
        server.start(InetAddress.getByName("127.0.0.1"), URI.create(standIn.getUrl()).getPort());
        openSelection();
        server.shutdown();

        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void unavailableListShowsConnectionProblem() throws InterruptedException {
        standIn.stop();
        // With nothing listening on the port, error_message shows message_connection_problem.
        openSelection();

        assertEquals(application.getText(R.string.message_connection_problem),
                ((TextView) selection.findViewById(R.id.error_message)).getText().toString());
    }
}
