import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrizo.swisspost.android.presentation.misc.SplashScreenActivity;

import java.net.URI;
import java.time.Duration;
import java.util.Collections;

import mailservice.MailServiceStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would: the launcher activity with the MAIN/LAUNCHER intent, then each
 * activity the app asks for, in turn. Prints each screen's class and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static final String EMAIL = "user@mailservice.example";
    public static final String PASSWORD = "secret-password";

    public static void main(String[] args) throws Exception {
        // Only the port of main.service.url is used. The property must be set or URI.create fails,
        // and a URL without a port makes getPort return -1.
        int port = URI.create(System.getProperty("main.service.url")).getPort();
        MailServiceStandIn standIn = new MailServiceStandIn(port, Collections.singletonMap(EMAIL, PASSWORD));
        System.out.println("Mail service stand-in at " + standIn.getUrl() + ", account " + EMAIL + " / " + PASSWORD);
        Result result = new JUnitCore().run(AppLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        standIn.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        // makeMainActivity builds an ACTION_MAIN intent with CATEGORY_LAUNCHER, as the home screen
        // would send.
        Intent intent = Intent.makeMainActivity(new ComponentName(application, SplashScreenActivity.class));
        // Kept across all screens so that a dialog is printed once, even though getLatestDialog
        // keeps returning it on every later poll.
        Dialog shownDialog = null;
        while (intent != null) {
            // setup runs create, start and resume and makes the window visible, so the views exist
            // before they are printed.
            Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            print(activity);
            // Cleared so the loop below waits for a new intent; if none arrives, the outer loop
            // ends.
            intent = null;
            // Polls at most 100 times. Each round sleeps 50 ms of real time for background calls
            // and advances the main looper by 100 ms, so a screen gets about 100 × 50 ms = 5 s to
            // start its next activity.
            for (int waited = 0; waited < 100 && intent == null; waited++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                intent = shadowOf(application).getNextStartedActivity();
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a dialog that differs from the last one printed and is still showing gets
                // printed.
                if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                    shownDialog = dialog;
                    System.out.println("Dialog:");
                    printTexts(dialog.getWindow().getDecorView());
                }
            }
            // An intent without a component, such as a view request for a link, cannot be built
            // into an activity here, so its data is printed and the walk ends.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("The app asks Android to open " + intent.getData());
                intent = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class comes from the intent's component name; a name that does not load ends the
            // run with IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Visits the view tree depth-first in child order and prints one line for each visible web
     * view or text view with content.
     */
    private static void printTexts(View view) {
        // A view that is invisible or gone hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView is tested before ViewGroup because a WebView is a ViewGroup; it is reported by
        // its last loaded URL, and its children are not visited.
        if (view instanceof WebView) {
            System.out.println("  web view: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // CheckBox is tested before Button because CheckBox is a Button subclass. A text view
            // whose text is selectable, or which has no key listener, counts as text; any other
            // text view, an editable one, counts as a field.
            String kind = view instanceof CheckBox ? "checkbox" : view instanceof Button ? "button" : textView.isTextSelectable() || textView.getKeyListener() == null ? "text" : "field";
            // An empty field falls back to its hint. When both the text and the hint are empty,
            // nothing is printed.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + kind + ": " + text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
