/*
 * Checks the Help screen's entries. The website and privacy-policy entries each start an
 * ACTION_VIEW intent for a URL taken from string resources. The change-password entry starts
 * ChangeUserPasswordActivity and closes Help.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.securedatalock_plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private HelpActivity help;

    @Before
    public void open() {
        Host.install();
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Runs pending main-looper work, so anything Help posted during setup is done before the
        // clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void websiteAndPrivacyPolicyOpenInTheBrowser() {
        help.findViewById(R.id.ll_Website).performClick();
        // getNextStartedActivity removes the intent it returns from the recorded ones, so the
        // later call sees only the privacy-policy intent.
        Intent website = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(help.getString(R.string.support_url), website.getDataString());

        help.findViewById(R.id.ll_privacy_policies).performClick();
        assertEquals(help.getString(R.string.privacy_policies_url_plus), shadowOf(help).getNextStartedActivity().getDataString());
    }

    @Test
    public void changeAccountPasswordOpensItsScreenOutsideAReset() {
        help.findViewById(R.id.ll_changePassword).performClick();
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(ChangeUserPasswordActivity.class.getName(), next.getComponent().getClassName());
        // Because the default is true, this assertion passes only if the extra is present and set
        // to false.
        assertFalse(next.getBooleanExtra("is_password_reset_going_on", true));
        // Help finishes itself after starting the password screen.
        assertTrue(help.isFinishing());
    }
}
