/*
 * Drives the account management screen as a user would. Before each test a provider URL is stored,
 * then WebViewActivity is built and its settings item clicked, and ManageCredentialActivity is
 * built from the intent that the click started. Saving a new account and confirming a deletion
 * start the screen again, so followRestart rebuilds the activity from the next started intent.
 * Rows are found by laying out the list and matching their text, and context menu items are picked
 * from the latest dialog. Outcomes are read from toasts, bold rows,
 * WebViewActivity.credentialStore and the Authorization header the web view sends on resume.
 */
package com.jalrizo.swisspost.android.presentation.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.persistence.StoreCredentials;
import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;
import com.microsoft.appcenter.AppCenter;

import okhttp3.Credentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManageCredentialActivityTest {

    /**
     * The controller is kept so that tests can pause and resume WebViewActivity later and read the
     * header it sends.
     */
    private ActivityController<WebViewActivity> webView;
    private Activity accounts;

    @Before
    public void openFromWebViewMenu() {
        // Stops App Center from making network requests during the test.
        AppCenter.setNetworkRequestsAllowed(false);
        // Stored before WebViewActivity is built, so the activity starts with a provider already
        // set.
        new StoreCredentials(RuntimeEnvironment.getApplication()).setProviderUrl("http://127.0.0.1:18089/provider-a");
        webView = Robolectric.buildActivity(WebViewActivity.class).setup();
        shadowOf(webView.get()).clickMenuItem(R.id.action_settings);
        followRestart();
    }

    private void followRestart() {
        // Consumes the oldest started intent that has not been taken yet, so each call must pair
        // with exactly one started activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        accounts = Robolectric.buildActivity(ManageCredentialActivity.class, intent).setup().get();
        // Runs what the new screen posted to the main looper before the test touches its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void add(String email, String password) {
        ((TextView) accounts.findViewById(R.id.AddCredentialLoginText)).setText(email);
        ((TextView) accounts.findViewById(R.id.AddCredentialPasswordText)).setText(password);
        // Idling afterwards lets the click's toasts and started activities take effect.
        accounts.findViewById(R.id.AddCredentialSaveNewAccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addAndFollow(String email, String password) {
        add(email, password);
        followRestart();
    }

    private TextView row(String email) {
        ListView list = accounts.findViewById(android.R.id.list);
        // The ListView creates its child rows only once laid out; without measure and layout,
        // getChildCount stays 0. The 1000 × 2000 size leaves room for every row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(email)) {
                return (TextView) list.getChildAt(i);
            }
        }
        throw new AssertionError(email + " is not listed");
    }

    /** Long-presses the account's row and picks the context menu item. */
    private void longPressAndPick(String email, int itemId) {
        ListView list = accounts.findViewById(android.R.id.list);
        // The code expects the menu as the latest dialog, an AlertDialog whose list adapter yields
        // MenuItems.
        list.showContextMenuForChild(row(email));
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The menu items are matched against string resource ids such as text_delete, so the
            // screen must use those ids for its items.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                // Position and row id are both passed as i.
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    private static boolean isBold(TextView row) {
        // A null typeface, the default, counts as not bold.
        return row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD;
    }

    private String authorizationOnResume() {
        // Pausing and resuming makes WebViewActivity load again, and the header is read from that
        // last load, so it reflects the current default account.
        webView.pause().resume();
        WebView view = webView.get().findViewById(R.id.webView);
        return shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization");
    }

    @Test
    public void addedAccountIsListedByItsEmailAsDefault() {
        // The email is typed in mixed case but is expected listed and sent in lower case. A lone
        // account becomes the default and shows bold.
        addAndFollow("First@Mailservice.Example", "one");

        assertTrue(isBold(row("first@mailservice.example")));
        assertEquals(Credentials.basic("first@mailservice.example", "one"), authorizationOnResume());
    }

    @Test
    public void addFormRefusesEmptyFieldsInvalidEmailAndKnownAccount() {
        // Neither invalid entry starts the screen again, so add is used without followRestart and
        // the toast is checked.
        add("", "one");
        assertTrue(ShadowToast.showedToast(accounts.getString(R.string.text_enterUserNameAndPassword)));
        add("not-an-email", "one");
        assertTrue(ShadowToast.showedToast(accounts.getString(R.string.text_enterValidEmail)));
        addAndFollow("first@mailservice.example", "one");

        // The button under the list opens the add form again within the same activity.
        accounts.findViewById(R.id.addAccountButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        add("first@mailservice.example", "other");

        // The duplicate is refused, and the stored password stays the first one.
        assertEquals(accounts.getString(R.string.text_AccountAlreadyRegistered), ShadowToast.getTextOfLatestToast());
        assertEquals("one", WebViewActivity.credentialStore.lookupPasswordFromEmail("first@mailservice.example"));
    }

    @Test
    public void setDefaultMarksRowAndWebViewSendsItsCredentials() {
        addAndFollow("first@mailservice.example", "one");
        // The menu's add item also opens the add form.
        shadowOf(accounts).clickMenuItem(R.id.action_add_account);
        shadowOf(Looper.getMainLooper()).idle();
        addAndFollow("second@mailservice.example", "two");

        longPressAndPick("second@mailservice.example", R.string.text_set_default_account_for_login);

        assertTrue(isBold(row("second@mailservice.example")));
        assertFalse(isBold(row("first@mailservice.example")));
        assertEquals(Credentials.basic("second@mailservice.example", "two"), authorizationOnResume());
    }

    @Test
    public void deleteAsksFirstAndLastRemainingAccountBecomesDefault() {
        addAndFollow("first@mailservice.example", "one");
        accounts.findViewById(R.id.addAccountButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        addAndFollow("second@mailservice.example", "two");

        // Cancelling with the negative button keeps both accounts.
        longPressAndPick("first@mailservice.example", R.string.text_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, WebViewActivity.credentialStore.getCredentialsList().size());

        longPressAndPick("first@mailservice.example", R.string.text_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second@mailservice.example", WebViewActivity.credentialStore.getDefaultLoginAccount());

        // Deleting the first account started the screen again, so the new activity is built before
        // the next long press.
        followRestart();
        longPressAndPick("second@mailservice.example", R.string.text_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WebViewActivity.credentialStore.getCredentialsList().isEmpty());
        // After the last account is deleted, the same activity is expected to show the add form.
        assertNotNull(accounts.findViewById(R.id.AddCredentialLoginText));
    }

    /**
     * No idling after the click; the toasts are checked directly.
     */
    private void changePassword(String oldPassword, String newPassword, String repeated) {
        ((TextView) accounts.findViewById(R.id.oldPassword)).setText(oldPassword);
        ((TextView) accounts.findViewById(R.id.newPassword)).setText(newPassword);
        ((TextView) accounts.findViewById(R.id.confNewPassword)).setText(repeated);
        accounts.findViewById(R.id.saveChangesButton).performClick();
    }

    @Test
    public void editChecksOldAndRepeatedPasswordThenWebViewSendsTheNewOne() {
        addAndFollow("first@mailservice.example", "one");
        longPressAndPick("first@mailservice.example", R.string.text_edit);

        changePassword("wrong", "new", "new");
        assertTrue(ShadowToast.showedToast(accounts.getString(R.string.text_OldPasswordNotMatch)));
        changePassword("one", "new", "other");
        assertTrue(ShadowToast.showedToast(accounts.getString(R.string.text_PasswordNotMatch)));
        // Neither failed attempt changed the stored password.
        assertEquals("one", WebViewActivity.credentialStore.lookupPasswordFromEmail("first@mailservice.example"));

        changePassword("one", "new", "new");
        assertTrue(ShadowToast.showedToast(accounts.getString(R.string.text_ModificationSaved)));
        // After a successful change, the web view sends the new password.
        assertEquals(Credentials.basic("first@mailservice.example", "new"), authorizationOnResume());
    }
}
