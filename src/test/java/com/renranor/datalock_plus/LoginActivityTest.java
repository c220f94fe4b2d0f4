package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.securedatalock_plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void anEmptyOrInvalidEmailIsRefusedBeforeTheDomainCheck() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.et_Username);

        email.setText("");
        login.findViewById(R.id.btn_Login).performClick();
        assertEquals(login.getString(R.string.Alert_Enter_MailId_Message), email.getError().toString());

        email.setText("alice.example.com");
        login.findViewById(R.id.btn_Login).performClick();
        assertEquals(login.getString(R.string.Alert_Valid_MailId_Message), email.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
