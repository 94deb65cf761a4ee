package com.jalrizo.swisspost.android.presentation.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.StandInTestBase;
import com.jalrizo.swisspost.android.persistence.StoreCredentials;
import com.jalrizo.swisspost.android.presentation.base.AppUpdateDialog;
import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginActivityTest extends StandInTestBase {

    private Activity login;

    /**
     * The click starts background calls, and settle lets them answer and their results reach the
     * main looper.
     */
    private void typeAndClickLogin(String password, boolean remainSigned) throws InterruptedException {
        ((TextView) login.findViewById(R.id.edit_text_email)).setText(EMAIL);
        ((TextView) login.findViewById(R.id.edit_text_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.checkbox_remain_signed)).setChecked(remainSigned);
        login.findViewById(R.id.button_login).performClick();
        settle();
    }

    private void openLogin() throws InterruptedException {
        // Settling after opening lets the provider list load before anything is typed.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        settle();
    }

    @Test
    public void loginStoresProviderAndCredentialsAndOpensWebView() throws InterruptedException {
        openLogin();
        typeAndClickLogin(PASSWORD, true);

        Intent next = nextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The email and password travel to WebViewActivity as extras.
        assertEquals(EMAIL, next.getStringExtra(WebViewActivity.EXTRA_EMAIL));
        assertEquals(PASSWORD, next.getStringExtra(WebViewActivity.EXTRA_PASSWORD));
        StoreCredentials store = new StoreCredentials(application);
        // With no provider stored beforehand, a successful login stores provider-a. The password
        // is stored because remain-signed was checked.
        assertEquals(standIn.getUrl() + "/provider-a", store.getProviderUrl());
        assertEquals(PASSWORD, store.lookupPasswordFromEmail(EMAIL));
        // The login screen finishes after starting the web view.
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginWithoutRemainSignedStoresNoCredentials() throws InterruptedException {
        openLogin();
        typeAndClickLogin(PASSWORD, false);

        assertEquals(WebViewActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // With remain-signed unchecked, the web view still opens but no credentials are kept.
        assertTrue(new StoreCredentials(application).getCredentialsList().isEmpty());
    }

    @Test
    public void wrongPasswordAtStoredProviderShowsWrongCredentials() throws InterruptedException {
        new StoreCredentials(application).setProviderUrl(standIn.getUrl() + "/provider-b");
        openLogin();
        typeAndClickLogin("wrong", false);

        // No activity is started, the error text is shown, and the email field is enabled again
        // for another try.
        assertNull(nextStartedActivity());
        assertEquals(application.getText(R.string.message_error_email_and_password_incorrect),
                ((TextView) login.findViewById(R.id.error_message)).getText().toString());
        assertTrue(login.findViewById(R.id.edit_text_email).isEnabled());
    }

    @Test
    public void rotationWithUpdateDialogKeepsOneFormAndOneDialog() throws InterruptedException {
        // With provider-e stored, the login is expected to end in an AppUpdateDialog.
        new StoreCredentials(application).setProviderUrl(standIn.getUrl() + "/provider-e");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        settle();
        typeAndClickLogin(PASSWORD, false);

        // Recreating mimics a rotation. LoginActivity adds its fragment only without saved state,
        // so exactly one form and one dialog must remain.
        controller.recreate();
        settle();
        List<Fragment> fragments = controller.get().getSupportFragmentManager().getFragments();
        assertEquals(2, fragments.size());
        assertTrue(fragments.get(0) instanceof LoginFragment && fragments.get(1) instanceof AppUpdateDialog);
    }

    @Test
    public void clickBeforeListIsLoadedReloadsIt() throws Exception {
        standIn.stop();
        openLogin();
        assertEquals(application.getText(R.string.message_connection_problem),
                ((TextView) login.findViewById(R.id.error_message)).getText().toString());
        startStandIn();

        typeAndClickLogin(PASSWORD, false);
        // The first click after the service returns does not log in, which the test name ties to
        // reloading the list; the second click then logs in.
        assertNull(nextStartedActivity());
        login.findViewById(R.id.button_login).performClick();
        settle();

        assertEquals(WebViewActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
