package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.renranor.datalock_plus.LoginActivity;
import com.renranor.datalock_plus.SplashActivity;
import com.securedatalock_plus.R;

import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * Plays the user's part in signing in, as the start command and the tests run it: the launcher,
 * the e-mail on the Login screen, the sign-in page in the browser, and the app's return link.
 */
public final class SignIn {

    /** Starts the app from the launcher; the screen Splash opens after its 3 s. */
    public static Activity launch() {
        // Unlike Host.start, this Splash is not kept among Host's screens, so closeAll and waitFor
        // never finish or destroy it.
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next(splash);
    }

    /**
     * Types the e-mail and signs in on the page that the app opens in the browser; the link the
     * browser hands back, or null when none.
     */
    public static Intent throughBrowser(LoginActivity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.et_Username)).setText(email);
        login.findViewById(R.id.btn_Login).performClick();
        if (!Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 10)) {
            return null;
        }
        return Browser.signIn(shadowOf(login).getNextStartedActivity().getData(), email, password);
    }

    /** The app opened by the link; the screen Splash opens after its 3 s. */
    public static Activity open(Intent link) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return next(splash);
    }

    /** Starts the screen that the given one started. */
    public static Activity next(Activity from) {
        return Host.start(shadowOf(from).getNextStartedActivity());
    }
}
