/*
 * Lets the user build a list of SMS recipients and a message body, then hands them off in a local
 * broadcast. Recipients come from typed numbers, from the contact picker (request code 1234), or
 * from a chooser dialog built from phoneList. Each of these paths ends in addRecipient, which
 * keeps the recipients list and the chip views in numbersContainer in the same order. Sending
 * gathers the numbers into an array, broadcasts them with the body and closes the screen.
 * phoneList and name survive recreation through the saved-instance bundle.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ContactNumberPicker;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.call_world_43883.R;

import contacts.ContactCache;
import intents.IntentBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NewSMSActivity extends BaseActivity {
    private EditText recipientInput;
    private EditText messageInput;
    private String name;
    /**
     * Feeds the chooser dialog: the first entry is its title and the rest are selectable numbers,
     * and onCreateDialog removes the first entry.
     */
    private List<String> phoneList;
    private LinearLayout numbersContainer;
    private String[] numberArray;
    /**
     * Recipients in the order their chips were added, so an index here is also the chip's child
     * index in numbersContainer.
     */
    private ArrayList<Recipient> recipients;

    private BroadcastReceiver dialpadReceiver = new DialpadReceiver();

    public NewSMSActivity() {
        super();
        phoneList = new LinkedList<String>();
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_contact) {
            // An empty field opens the contact picker, whose result comes back to onActivityResult
            // under request code 1234.
            if (recipientInput.getText().toString().equals("")) {
                ContactNumberPicker.getInstance().pickContact(this, 1234);
            } else {
                String recipient = recipientInput.getText().toString();
                String contactName = ContactLookup.getContactName(this.getApplicationContext(), recipient);
                // An unknown number gets an empty name, which addRecipient shows as the bare
                // number.
                if (contactName == null) contactName = "";
                addRecipient(new Recipient(contactName, recipient));
            }
        } else if (id == R.id.send_sms) {
            // Text still in the field counts as a last recipient even if add was never tapped; it
            // gets no chip because the screen finishes right after.
            String recipient = recipientInput.getText().toString();
            if(!recipient.equals("")) recipients.add(new Recipient(recipient));
            numberArray = new String[recipients.size()];
            for(int s=0; s<recipients.size(); s++) {
                numberArray[s] = recipients.get(s).number;
            }
            // The toast only appears when there are no chips and the field is empty.
            if (recipients.size() == 0) {
                Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
            } else {
                // The numbers travel as a String array under "to1" and the body under "compose".
                Intent broadIntent = IntentBuilder.create("com.elvalio.itelmobiledialer.dialerguiintent", "sendsms", "");
                broadIntent.putExtra("to1", numberArray);
                broadIntent.putExtra("compose", messageInput.getText().toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadIntent);
                finish();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Handler handler = new Handler();
        ActivityUtil.prepareActivity(this);

        setContentView(R.layout.sms_new_sms_layout);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(this.getString(R.string.title_new_sms));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recipientInput = (EditText) findViewById(R.id.recipient_number);
        messageInput = (EditText) findViewById(R.id.message_body);
        numberArray = new String[3];

        // A caller-supplied "to1" string only pre-fills the field; it becomes a recipient when the
        // user taps add or send.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.containsKey("to1")) {
            String numbers = extras.getString("to1");
            recipientInput.setText(numbers);
        }
        // Restores the chooser data, while recipients and chips start empty.
        if (savedInstanceState != null) {
            phoneList = (List<String>) savedInstanceState.getSerializable("phoneList");
            name = savedInstanceState.getString("name");
        }
        recipients = new ArrayList<>();
        numbersContainer = (LinearLayout) findViewById(R.id.numbers);
        numbersContainer.removeAllViews();

        // Registered for the activity's whole life and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    /**
     * A display name (empty when unknown) and a number. It keeps Object's identity equals, which
     * the remove button relies on to find its own entry.
     */
    static final class Recipient {
        public Recipient(String number) {
            this.name = "";
            this.number = number;
        }
        public Recipient(String name, String number) {
            this.name = name;
            this.number = number;
        }
        public String name;
        public String number;
    }

    /**
     * Appends the recipient and a chip labelled with its name, or with its number when the name is
     * empty, plus the cached contact photo or initials, then clears the input field.
     */
    public final void addRecipient(Recipient recipient) {
        LayoutInflater inflater = getLayoutInflater();
        View numberLayout = inflater.inflate(R.layout.sms_number_item, null);
        recipients.add(recipient);
        TextView number = (TextView) numberLayout.findViewById(R.id.number);
        ImageView image = (ImageView) numberLayout.findViewById(R.id.contact_image);
        String name;
        if(recipient.name.equals("")) {
            name = recipient.number;
        } else {
            name = recipient.name;
        }
        String imageUri = ContactCache.photoByNumber.get(recipient.number);
        ImageUtil.loadImageOrInitials(this, imageUri, image, name);
        number.setText(name);

        recipientInput.setText("");
        if (recipients.size() > 0)
            numbersContainer.setVisibility(View.VISIBLE);

        Button removeButton = (Button) numberLayout.findViewById(R.id.remove_button);
        // The tag is the recipient just appended, and identity equals lets indexOf find this exact
        // entry even when another chip has the same number.
        removeButton.setTag(recipients.get(recipients.size() - 1));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chips and recipients are added and removed together, so this list index is also
                // the chip's view index.
                int index = recipients.indexOf(view.getTag());
                numbersContainer.removeViewAt(index);
                recipients.remove(index);
                if (recipients.size() == 0) {
                    numbersContainer.setVisibility(View.GONE);
                    numbersContainer.removeAllViews();
                }
            }
        });
        numbersContainer.addView(numberLayout);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick adds nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1234: {
                    String pickedNumber = ContactNumberPicker.getInstance().getPhoneNumber(getApplicationContext(), data.getData());
                    if(pickedNumber != null) {
                        // Non-digits are stripped before the name lookup, so "+1 (555) 010-2000"
                        // becomes "15550102000" for both the lookup and the stored number.
                        pickedNumber = pickedNumber.replaceAll("\\D", "");
                        String contactName;
                        String nameFromDb = ContactLookup.getContactName(this.getApplicationContext(), pickedNumber);
                        contactName = nameFromDb == null ? "" : nameFromDb;
                        addRecipient(new Recipient(contactName, pickedNumber.replaceAll("\\D", "")));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Expects phoneList to hold a title followed by numbers, and removing an empty LinkedList's
     * first entry throws. After the title is removed the list holds exactly the dialog items, so
     * which indexes it directly, and a picked number is stripped to digits like a contact pick.
     */
    @Override
    protected final Dialog onCreateDialog(int id) {
        String title = phoneList.remove(0);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setIcon(BrandingManager.getInstance(this).getIcon())
                .setItems(phoneList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        String name = ContactLookup.getContactName(NewSMSActivity.this.getApplicationContext(), phoneList.get(which));
                        name = name == null ? "" : name;
                        addRecipient(new Recipient(name, phoneList.get(which).replaceAll("\\D", "")));
                    }
        }).create();
        return dialog;
    }

    @Override
    protected final void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {this.onBackPressed();}
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    protected final void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putString("name", this.name);
        // The cast needs a Serializable list, which the LinkedList from the constructor is.
        outstate.putSerializable("phoneList", (Serializable)this.phoneList);
    }

    @Override
    protected final void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /** A call started from the dial pad closes this screen. */
    final class DialpadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other dial-pad broadcasts are ignored, and only one carrying the "startcall" extra
            // finishes the screen.
            if (intent.hasExtra("startcall")) {
                finish();
            }
        }
    }
}
