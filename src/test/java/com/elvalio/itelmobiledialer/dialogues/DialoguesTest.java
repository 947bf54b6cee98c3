/*
 * Drives ConfirmDialogue in the modes chosen by its Action extra, and the password change
 * dialogue. confirm builds and fully sets up a ConfirmDialogue for an action plus any caller data,
 * ok clicks its positive button, and result fails unless the dialogue finished with RESULT_OK,
 * then returns the intent it set. That intent carries a Return Action and any chosen value.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.mobiledialer.call_world_43883.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialoguesTest {
    /**
     * setClass and putExtra change extras in place and return it, so the caller's extras travel in
     * the launch intent together with the action.
     */
    static ConfirmDialogue confirm(String action, Intent extras) {
        return Robolectric.buildActivity(ConfirmDialogue.class, extras.setClass(RuntimeEnvironment.getApplication(), ConfirmDialogue.class)
                .putExtra("Action", action)).setup().get();
    }

    static ConfirmDialogue ok(ConfirmDialogue dialogue) {
        dialogue.findViewById(R.id.dialog_positive_textview).performClick();
        return dialogue;
    }

    static Intent result(ConfirmDialogue dialogue) {
        assertEquals(Activity.RESULT_OK, shadowOf(dialogue).getResultCode());
        assertTrue(dialogue.isFinishing());
        return shadowOf(dialogue).getResultIntent();
    }

    @Test
    public void operatorCodeAlertReturnsTheTypedCode() {
        // OK with the operator code still empty leaves the dialogue open.
        ConfirmDialogue dialogue = ok(confirm("OperatorCodeAlert", new Intent()));
        assertFalse(dialogue.isFinishing());
        ((EditText) dialogue.findViewById(R.id.operator_code)).setText("43883");
        Intent result = result(ok(dialogue));
        assertEquals("OperatorCodeAlert", result.getStringExtra("Return Action"));
        assertEquals("43883", result.getStringExtra("Operator Code"));
    }

    @Test
    public void pickOneOfSeveralNumbersExitAndNetwork() {
        Bundle numbers = new Bundle();
        // The first entry is the contact name and the numbers follow it. So adapter row 1 is the
        // second number, +1 666, and the list shows only the numbers.
        numbers.putSerializable("PhoneList", new ArrayList<>(Arrays.asList("Alice", "+1 555", "+1 666")));
        ConfirmDialogue pick = confirm("PickFromMultipleContactsForCall", new Intent().putExtra("ListOfNumbers", numbers));
        ListView list = pick.findViewById(R.id.phoneno);
        // OK with nothing checked neither picks a number nor finishes the dialogue.
        assertFalse(ok(pick).isFinishing());
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.item_select)).setChecked(true);
        assertEquals("+1 666", result(ok(pick)).getStringExtra("NumberPicked"));
        assertEquals("Exit", result(ok(confirm("Exit", new Intent()))).getStringExtra("Return Action"));
        ConfirmDialogue network = ok(confirm("ConnectToNetworkAlert", new Intent()));
        assertEquals("ConnectToNetworkAlert_Connect", result(network).getStringExtra("Return Action"));
        network = confirm("ConnectToNetworkAlert", new Intent());
        // Back on the network alert answers Exit, the same action the Exit dialogue returns.
        network.onBackPressed();
        assertEquals("Exit", result(network).getStringExtra("Return Action"));
    }

    @Test
    public void passwordChangeNeedsTheStoredPassword() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("password", "old").commit();
        List<Intent> requests = TestHost.record(app, "com.elvalio.itelmobiledialer.dialerguiintent");
        PasswordChangeDialogue dialogue = Robolectric.setupActivity(PasswordChangeDialogue.class);
        EditText oldField = dialogue.findViewById(R.id.old_password);
        EditText newField = dialogue.findViewById(R.id.new_password);
        // A wrong old password shows a toast and empties the old-password field, but leaves the
        // stored password as it was.
        oldField.setText("wrong");
        newField.setText("new");
        dialogue.onChangePassword(null);
        assertEquals(app.getString(R.string.invalid_password_alert), ShadowToast.getTextOfLatestToast());
        assertEquals("", oldField.getText().toString());
        oldField.setText("old");
        newField.setText("new");
        dialogue.onChangePassword(null);
        // Idling lets the registration broadcast reach the recorder before its first entry is
        // checked.
        TestHost.idle();
        assertEquals("new", app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", ""));
        assertTrue(requests.get(0).hasExtra("start_registration"));
        assertTrue(dialogue.isFinishing());
    }
}
