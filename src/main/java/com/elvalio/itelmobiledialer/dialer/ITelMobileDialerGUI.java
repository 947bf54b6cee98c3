/*
 * Runs the dial-pad screen, which is hosted inside a parent activity cast to RootActivity; it
 * holds the number field, the keypad, the call button and the balance, rate and status texts.
 * Other code drives it through local broadcasts: the receiver reads one extra key per intent and
 * updates the matching view or starts a call. Calls and other user actions go out the same way, as
 * intents built by IntentBuilder and sent through LocalBroadcastManager. A main-looper Handler
 * carries posted UI updates, the self-rescheduling website rotator and a delayed dialer task.
 * Edits to the number field lock on the activity itself, so the synchronized methods and the
 * static helpers all share one monitor.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.itelmobiledialer.util.ContactNumberPicker;
import com.elvalio.itelmobiledialer.util.TonePlayer;
import com.elvalio.mobiledialer.call_world_43883.R;
import database.TopUpDatabase;
import dialing.CredentialDialogListener;
import dialing.DelayedDialerTask;
import intents.IntentBuilder;
import loading.LoaderStarter;
import logging.Logger;

/**
 * Also serves as the long-click listener of the delete key, where a long press empties the whole
 * number.
 */
public class ITelMobileDialerGUI extends BaseActivity implements View.OnLongClickListener {
    /**
     * Static, so the balance text outlives a re-created activity; onCreate shows it again through
     * updateBalanceTitle, and resetFields and updateBalanceTitle overwrite it.
     */
    public static String balanceTitle;
    public static boolean sessionStarted = true;
    private TextView websiteView;
    private TextView statusView;
    private TextView rateView;
    private TextView durationView;
    private TextView infoView;
    private TextView operatorView;
    /**
     * Public so the static helpers and the key listeners can edit the number field directly.
     */
    public NumberView numberView;
    private View callButton;
    /**
     * Application preferences named "MobileDialer"; startCall reads the "alwaysask" entry from
     * them, which holds a view id.
     */
    public SharedPreferences prefs2;

    /**
     * Last status text, set by resetFields and setInfoText and shown again by onCreate.
     */
    private String registrationStatus;
    TonePlayer toneGenerator;
    /**
     * Once true, the website rotator stops rescheduling itself; exitApp and request code 15 set
     * it.
     */
    private boolean exiting;
    /**
     * Set when the no-network dialog sends the user to Wi-Fi settings; the next onResume retries
     * the connection once and clears it.
     */
    private boolean resumePending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy. The else-if chain means only the first
     * matching key in an intent is handled, so the order of the checks decides what happens when
     * an intent carries several keys.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Intents without extras are ignored.
            if (extras == null) return;

            if (extras.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {

                resetFields();

            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                // The balance string is stored, shown and passed on to the parent through
                // updateBalanceTitle.
                updateBalanceTitle(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                Logger.debug("called update blance:  %s", extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));

            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                setNumber(extras.getString("com.elvalio.itelmobiledialer.message.update_number"));

            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_info")) {
                setInfoText(extras.getString("com.elvalio.itelmobiledialer.message.update_info"));

            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name")) {
                setOperatorName(extras.getString("com.elvalio.itelmobiledialer.message.update_operator_name"));

            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website")) {
                updateWebsite();

            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                setNumber("");

            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                setStatusText(extras.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                ((RootActivity) getParent()).setRegistrationState(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
                // The flag enables or disables the call button.
                setCallEnabled(extras.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
            } else if (extras.containsKey("rate_duration")) {
                // The rate string goes to showRateDuration, which works out minutes left from the
                // current balance.
                showRateDuration(extras.getString("rate_duration"));
            } else if (extras.containsKey("startcall")) {
                // Goes through the same checks as the call button: length limit, redial of the
                // last number when empty, and the routing dialog.
                startCall(extras.getString("startcall"));
            }
        }
    };
    /**
     * A new popup is created on each long press of the number field, and this field keeps the
     * latest one so its buttons can dismiss it.
     */
    PopupWindow tooltipWindow;
    Button pasteButton;
    Button selectAllButton;
    Button copyButton;
    String savedText;
    /**
     * Created on the main looper in onCreate; used by the rotator, showRateDuration, updateWebsite
     * and the delayed dialer task.
     */
    public Handler handler;

    /**
     * Shows one operator website every 10 seconds in a loop; with 3 websites the view shows index
     * 0, 1, 2, 0 and so on. The index lives in the runnable, so it keeps its place between runs.
     */
    Runnable operatorWebsiteRotator = new Runnable() {
        int websiteIndex = 0;
        @Override
        public void run() {
            StunInfo stunInfo = SIPProvider.getStunInfo();
            // After exit has begun, the runnable neither updates the view nor schedules itself
            // again.
            if (!exiting) {
                int websiteCount = stunInfo.operatorWebsite.size();
                // An empty list ends the rotation without rescheduling.
                if (websiteCount == 0) return;
                // Covers a list that shrank: with index 2 and a list now of 2 entries, the
                // rotation restarts at 0.
                if (websiteCount <= websiteIndex) websiteIndex = 0;
                if (websiteView != null)
                    websiteView.setText(stunInfo.operatorWebsite.get(websiteIndex));
                websiteIndex = (websiteIndex + 1) % websiteCount;

                // Removing before posting keeps a single pending copy, even when updateWebsite has
                // also posted the runnable.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 10 * 1000);
            }
        }
    };

    // Types 1 and 13 (the routing dialog's VoIP) start a call, 14 a call-through, 15 a video call;
    // the number is cleared in every case.
    static void dispatchDial(ITelMobileDialerGUI gui, String number, int callType) {
        if (callType == 1 || callType == 13) {
            gui.broadcastDialerIntent("startcall", number);
        } else if (callType == 14) {
            gui.broadcastDialerIntent("startcallthrough", number);
        } else if (callType == 15) {
            gui.broadcastDialerIntent("startvideocall", number);
        }
        gui.setNumber("");
    }

    /**
     * Clears the number only when a non-empty selection covers all of it: "123" selected from 0 to
     * 3 is cleared, but an empty field with 0 to 0 is left as is because the selection must not be
     * empty.
     */
    static void clearIfAllSelected(ITelMobileDialerGUI gui) {
        int textLen = gui.numberView.getText().length();
        int selStart = gui.numberView.getSelectionStart();
        int selEnd = gui.numberView.getSelectionEnd();
        if (selStart == 0 && selEnd == textLen && selStart != selEnd) {
            gui.numberView.setText("");
        }
    }

    /**
     * Locks on the activity, the same monitor as the synchronized number methods, while the parent
     * retries the connection.
     */
    static void retryConnection(ITelMobileDialerGUI gui) {
        synchronized (gui) {
            ((RootActivity) gui.getParent()).retryConnection();
        }
    }

    /**
     * exiting is set first so the rotator stops before the parent shuts the application down and
     * this screen finishes.
     */
    static void exitApp(ITelMobileDialerGUI gui) {
        gui.exiting = true;
        ((RootActivity) gui.getParent()).exitApplication();
        gui.finish();
    }

    /**
     * Picks one of four outcomes: more than 22 characters shows an error and dials nothing. An
     * empty field only loads the last dialed number, so a second press dials it. If the "always
     * ask" preference is on, the routing dialog opens. Otherwise a "startcall" intent is sent and
     * the field is cleared.
     */
    private void startCall(String number) {
        if (number.length() > 22) {
            setInfoText(getString(R.string.dialed_number_too_long));
            return;
        } else if (number.length() == 0) {
            String lastdialednumber = TopUpDatabase.getInstance(this).getLastDialedNumber();
            // When there is no last dialed number, the empty field stays as it is.
            if (lastdialednumber.length() != 0) setNumber(lastdialednumber);
            return;
        } else if (prefs2.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
            // The field is not cleared here; the routing dialog reads the number when one of its
            // buttons is pressed.
            showDialog(14);
        } else {
            broadcastDialerIntent("startcall", number);
            setNumber("");
        }
    }

    /**
     * Passes the dialer action name, the action and the number to IntentBuilder and sends the
     * result as a local broadcast, so only receivers inside this process get it.
     */
    private void broadcastDialerIntent(String action, String number) {
        Intent dialerIntent = IntentBuilder.create("com.elvalio.itelmobiledialer.dialerguiintent", action, number);
        LocalBroadcastManager.getInstance(ITelMobileDialerGUI.this).sendBroadcast(dialerIntent);
    }

    /**
     * Only RESULT_OK results are handled: request 0 is a contact pick, 2 returns a "number" extra,
     * and 15 exits the application.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String phoneNumber;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0: {
                    phoneNumber = ContactNumberPicker.getInstance().getPhoneNumber(getApplicationContext(), intent.getData());
                    if (phoneNumber == null) {
                        Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                    } else {
                        // Keeps digits only, so "+1 (555) 123-4567" becomes "15551234567"; a
                        // leading plus sign is dropped as well.
                        phoneNumber = phoneNumber.replaceAll("\\D", "");
                        setNumber(phoneNumber);
                    }
                    break;
                }
                case 2: {
                    Bundle bundle = intent.getExtras();
                    // Read as a plain Object and turned into text with toString, so any extra type
                    // is accepted.
                    Object number = bundle.get("number");
                    if (number == null) {
                        break;
                    } else {

                        phoneNumber = number.toString();
                        setNumber(phoneNumber);
                    }
                    break;
                }
                case 15: {
                    // Same steps as exitApp: the rotator is stopped, the parent exits and the
                    // activity finishes.
                    exiting = true;
                    ((RootActivity)getParent()).exitApplication();
                    finish();
                }
                default:
                    break;
            }
        }
    }

    /**
     * Handles the add-contact, call and delete views by id. After any click, focus returns to the
     * number field so key presses keep going to it.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.add_contact) {
            Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            // Opens the contacts editor with the current number filled in as the phone number.
            addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, getNumberText());
            startActivity(addContactIntent);
        } else if (id == R.id.call) {
            startCall(getNumberText());
        } else if (id == R.id.delete) {
            // Locks the same monitor as setNumber and appendDigits.
            synchronized (this) {
                numberView.deleteDigit();
            }
        }
        numberView.requestFocus();
    }

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ActivityUtil.prepareActivity(this);
        // Handler bound to the main looper, so posted work runs on the UI thread.
        handler = new Handler(this.getMainLooper());
        toneGenerator = new TonePlayer();
        LoaderStarter.start(this, LoaderManager.getInstance(this));
        // Gives the current thread a name.
        Thread.currentThread().setName("GUI Thread");

        prefs2 = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        setContentView(R.layout.activity_mobile_dialer_gui);
        // The customization flag from the STUN info decides which icon BrandingManager loads.
        BrandingManager.getInstance(this).loadIcon(this, SIPProvider.getStunInfo().enableCustomization);

        // Only the delete key uses the activity's own onLongClick, which clears the number.
        findViewById(R.id.delete).setOnLongClickListener(this);


        // Hide keypad if hardware available and orientation is landscape.
        Configuration config = getResources().getConfiguration();
        // Counts keys row by row across the keypad: keys 1 to 9 get digits, 10 gets *, 11 gets 0
        // with +, and 12 gets #. Keys past 12 get no label but still get listeners.
        int buttonNumber = 1;
        if (config.keyboard != Configuration.KEYBOARD_NOKEYS
                && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.keypad).setVisibility(View.GONE);
        }

        callButton = findViewById(R.id.call);
        operatorView = (TextView) findViewById(R.id.operator);
        statusView = (TextView) findViewById(R.id.status);
        infoView = (TextView) findViewById(R.id.info);
        numberView = (NumberView) findViewById(R.id.number);

        // Set keypad button texts
        LinearLayout tableLayout = (LinearLayout) findViewById(R.id.tableLayout);
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) tableLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View key = row.getChildAt(j);
                // This local variable hides the numberView field; inside the loop it is the key's
                // digit label.
                TextView numberView = (TextView) key.findViewById(R.id.textNumber);
                TextView letterView = (TextView) key.findViewById(R.id.textLetter);
                switch (buttonNumber) {
                    case 1:
                        numberView.setText("1");
                        letterView.setText("");
                        break;
                    case 2:
                        numberView.setText("2");
                        letterView.setText("ABC");
                        break;
                    case 3:
                        numberView.setText("3");
                        letterView.setText("DEF");
                        break;
                    case 4:
                        numberView.setText("4");
                        letterView.setText("GHI");
                        break;
                    case 5:
                        numberView.setText("5");
                        letterView.setText("JKL");
                        break;
                    case 6:
                        numberView.setText("6");
                        letterView.setText("MNO");
                        break;
                    case 7:
                        numberView.setText("7");
                        letterView.setText("PQRS");
                        break;
                    case 8:
                        numberView.setText("8");
                        letterView.setText("TUV");
                        break;
                    case 9:
                        numberView.setText("9");
                        letterView.setText("WXYZ");
                        break;
                    case 10:
                        numberView.setText("*");
                        letterView.setText("");
                        break;
                    case 11:
                        numberView.setText("0");
                        letterView.setText("+");
                        break;
                    case 12:
                        numberView.setText("#");
                        letterView.setText("");
                        break;
                }
                // Each key gets its own click and long-click listeners, and both hold this
                // activity.
                key.setOnClickListener(new KeypadClickListener(this));
                key.setOnLongClickListener(new KeypadLongClickListener(this));
                buttonNumber++;
            }
        }

        numberView.setCustomSelectionActionModeCallback(new SelectionActionModeCallback());
        // Returning true consumes the long press, so the popup's copy, paste and select-all take
        // the place of the field's default long-press handling.
        numberView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                tooltipWindow = new PopupWindow(getApplicationContext());
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.tooltip_layout,null);
                tooltipWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                tooltipWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                tooltipWindow.setFocusable(true);


                tooltipWindow.setContentView(popupView);
                tooltipWindow.setBackgroundDrawable(new BitmapDrawable());

                int[] location = new int[2];
                view.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
                popupView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                int popupWidth = popupView.getMeasuredWidth();
                int popupHeight = popupView.getMeasuredHeight();



                // Centers the popup over the field and sets its top 20 px below the field's
                // middle. For example, a field with top 100 and height 80 has bottom 180, so posY
                // is 180 - (40 - 20) = 160, while the middle is 140.
                int posX = rect.centerX() - popupWidth / 2;
                int posY = rect.bottom - (rect.height() / 2 - 20);
                tooltipWindow.showAtLocation(view, Gravity.NO_GRAVITY, posX, posY);

                copyButton = popupView.findViewById(R.id.copy_button);
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int mStart = numberView.getSelectionStart();
                        int mEnd = numberView.getSelectionEnd();


                        // An empty selection copies nothing, but the popup is still dismissed.
                        if(mEnd != mStart) {
                            String originalText = numberView.getText().toString();

                            String modifiedText = originalText.substring(mStart, mEnd);

                            // Get the clipboard manager
                            try {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // Create a ClipData object with the selected text
                            ClipData clip = ClipData.newPlainText("Copied Text", modifiedText);
                            // Set the clip data as the clipboard's primary clip
                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(getApplicationContext(),R.string.text_copied_to_clipboard,Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                                e.printStackTrace();
                        }

                        }
                        tooltipWindow.dismiss();
                    }
                });

                pasteButton = popupView.findViewById(R.id.paste_button);
                pasteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A clipboard read that fails leaves an empty string, which still goes
                        // through the insert steps below.
                        String clipboardData = "";
                        try{
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // Check if clipboard has data
                            ClipData clip = clipboard.getPrimaryClip();

                            // With no clip, the popup closes and the field stays unchanged.
                            if(clip == null)
                            {
                                tooltipWindow.dismiss();
                                return;
                            }

                            ClipData.Item item = clip.getItemAt(0);
                            // Get the text from the clipboard
                            clipboardData = item.getText().toString();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            clipboardData = "";
                        }


                        int mStart = numberView.getSelectionStart();
                        int mEnd = numberView.getSelectionEnd();

                        int txtLen = numberView.getText().length();

                        // A selection that spans the whole text (this includes 0 to 0 on an empty
                        // field) replaces everything. Otherwise the clip is spliced in: "12345"
                        // with selection 1 to 3 and clip "99" becomes "19945", and the cursor
                        // lands at 3.
                        if(mEnd - mStart == txtLen)
                        {
                            numberView.setText(clipboardData);
                            numberView.setSelection(numberView.getText().length());
                        }
                        else
                        {
                            CharSequence text = numberView.getText().subSequence(0,txtLen);
                            StringBuilder newText = new StringBuilder("");
                            newText = newText.append(text,0,mStart).append(clipboardData).append(text,mEnd,txtLen);
                            numberView.setText(newText);
                            numberView.setSelection(mStart + clipboardData.length());
                        }

                        tooltipWindow.dismiss();
                        // The toast is shown even when the clipboard gave nothing.
                        Toast.makeText(getApplicationContext(),R.string.text_pasted,Toast.LENGTH_SHORT).show();

                    }
                });

                selectAllButton = popupView.findViewById(R.id.select_all_button);
                selectAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup stays open after select all, so copy or paste can follow.
                        numberView.selectAll();
                    }
                });


                return true;
            }
        });
        numberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An empty field clears the rate and duration; any other change hands the new
                // number to the parent on each edit.
                if (getNumberText().length() == 0) {
                    rateView.setText("");
                    durationView.setText("");
                } else {
                    ((RootActivity) getParent()).onNumberChanged(getNumberText());
                }
            }
        });

        // These lookups must stay before resetFields, because it and the text watcher write to the
        // rate and duration views.
        websiteView = (TextView) findViewById(R.id.website);
        rateView = (TextView) findViewById(R.id.rate);
        durationView = (TextView) findViewById(R.id.duration);

        numberView.requestFocus();
        // Recomputes the balance title and status from SIPProvider and clears the fields; the next
        // lines display them.
        resetFields();
        setOperatorName(((RootActivity) getParent()).getOperatorName());
        updateWebsite();
        updateBalanceTitle(balanceTitle);
        setStatusText(registrationStatus);

        // The dialer task runs once, 10 000 ms after creation.
        handler.postDelayed(new DelayedDialerTask(this), 10000);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Maps the key to its dial-pad character and its tone. Delete, call, end call and back are
        // consumed here. Other keys return false so the system handles them.
        char c = KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);

        // The digit's value is its tone, since ToneGenerator.TONE_DTMF_0 through TONE_DTMF_9 are 0
        // through 9; '7' plays tone 7. The character checks come before the key-code checks, so a
        // key that maps to a dial character is always typed.
        int tone = 0;
        if (c >= '0' && c <= '9') tone = c - '0';
        else if (c == '*') tone = ToneGenerator.TONE_DTMF_S;
        else if (c == '#') tone = ToneGenerator.TONE_DTMF_P;
        else if (keyCode == KeyEvent.KEYCODE_DEL) {
            synchronized (this) {
                numberView.deleteDigit();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
            startCall(getNumberText());
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            broadcastDialerIntent("rejectcall", "");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back does not close the screen; it opens the exit confirmation dialog.
            showDialog(7);
            return true;
        } else {
            return false;
        }

        // Only 0 to 9, * and # reach this point; each one plays its tone and is added at the
        // cursor.
        playTone(tone);
        appendDigits(Character.toString(c));
        return true;
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Set by the no-network dialog, so the connection is retried once after coming back from
        // Wi-Fi settings.
        if (resumePending) {
            synchronized (this) {
                ((RootActivity) getParent()).retryConnection();
            }
            resumePending = false;
        }
        ((RootActivity) getParent()).setRegistrationState(SIPProvider.registered);
        // The status is refreshed from the registration flag on every resume.
        setStatusText(SIPProvider.registered ? getString(R.string.registered) : getString(R.string.registering));
        AdRequest adRequest =
                new AdRequest.Builder().build();

        // The test-device check only picks the message that is logged.
        String message = adRequest.isTestDevice(this)
                ? "test device"
                : "not a test device";
        Log.i("alex-test", message);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // A new ad listener is attached and a fresh ad request is loaded on each resume.
        mAdView.setAdListener(new AdViewListener(mAdView));
        mAdView.loadAd(adRequest);

    }

    /**
     * Stores the title in the static field, shows it when the info view exists, and forwards it to
     * the parent.
     */
    public final void updateBalanceTitle(String balance) {
        balanceTitle = balance;
        if (infoView != null)
            infoView.setText(balanceTitle);
        ((RootActivity)getParent()).setBalanceTitle(balanceTitle);
        Logger.debug("called updateBalanceTitle:  %s", balance);
    }

    /**
     * Inserts at the cursor while holding the activity's monitor.
     */
    final synchronized void appendDigits(String text) {
        numberView.insertDigits(text);
    }

    final void playTone(int tone) {
        toneGenerator.play(tone);
    }

    /**
     * Needs callButton, which is assigned in onCreate.
     */
    public final void setCallEnabled(boolean enabled) {
        callButton.setEnabled(enabled);
    }

    public final synchronized String getNumberText() {
        return numberView.getText().toString();
    }

    /**
     * A rate equal to the "undefined" string clears both views. Otherwise minutes left equal
     * balance divided by rate: a balance of "3" at rate "2" gives 1.5, that is 1 minute and 30
     * seconds, shown as "1:30 min". If a value cannot be parsed, all values stay 0 and "0:00 min"
     * is shown.
     */
    public final void showRateDuration(String rate) {
        if (rate.equalsIgnoreCase(getString(R.string.undefined))) {
            rateView.setText("");
            durationView.setText("");
            return;
        }
        float balance = 0;
        float totalDuration = 0;
        float minute = 0;
        float second = 0;
        try {
            String userBalance = SIPProvider.balance;
            balance = Float.parseFloat(userBalance);
            float rateFloat = Float.parseFloat(rate);
            totalDuration = (balance / rateFloat);
            minute = (int) totalDuration;
            second = (totalDuration - minute) * 60;
            Logger.info("Balance: " + userBalance + " Rate: " + rate + " Duration: " + totalDuration);
            Logger.info("Duration: " + totalDuration + " Min: " + minute + " Sec: " + second);
        } catch (NumberFormatException ex) {
        }
        // Pads single-digit seconds, so 5 seconds shows as "05".
        String duration = (int) minute + ":" + (second < 10 ? "0" : "") + (int) second
                + " min";
        Logger.info("Duration:  %s", duration);
        // Rate and duration appear only while a number is entered, and the update is posted to the
        // main thread.
        if (numberView.getText().length() != 0) {
            final String finalDuration = duration;
            final String finalRate = rate;
            handler.post(new Runnable() {

                @Override
                public void run() {

                    if (TextUtils.isEmpty(finalDuration)
                            && TextUtils.isEmpty(finalRate)) {
                        rateView.setText("");
                        durationView.setText("");
                    } else {
                        rateView.setText(getString(R.string.rate) + finalRate);
                        durationView.setText(getString(R.string.duration) + finalDuration);
                    }

                }
            });
        }

    }

    /**
     * Sets the title to the "balance" text plus the balance and currency, or to empty when there
     * is no balance. Sets the status to "registered" or empty, then clears the rate, duration and
     * number. It only stores the title and status; callers display them.
     */
    public final void resetFields() {
        try {
            String balance = SIPProvider.balance;
            if (balance != null && balance.length() > 0) {
                String currency = SIPProvider.currency;
                balanceTitle = getString(R.string.balance_colon) + balance + " " + currency;
            } else {
                balanceTitle = "";
            }
            if (SIPProvider.registered) {
                registrationStatus = getString(R.string.registered);
            } else {
                registrationStatus = "";
            }
            rateView.setText("");
            durationView.setText("");
            numberView.setText("");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog for each id: 7 exit confirmation, 12 no network, 3 operator code, 13 empty
     * credentials, 14 call routing. Unknown ids return null.
     */
    @Override
    protected final Dialog onCreateDialog(int id) {
        switch (id) {
            case 7:
                return new AlertDialog.Builder(this).setIcon(BrandingManager.getInstance(this).getIcon()).setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title).setPositiveButton(R.string.yes_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitApp(ITelMobileDialerGUI.this);
                                    }
                                })
                        .setNegativeButton(R.string.no_button, null).create();

            // Cannot be cancelled. Connect opens Wi-Fi settings and marks a retry for the next
            // resume; exit closes the application.
            case 12:
                return new AlertDialog.Builder(this).setIcon(BrandingManager.getInstance(this).getIcon())
                        .setMessage(R.string.no_network_alert).setTitle(R.string.no_network_title)
                        .setCancelable(false).setPositiveButton(R.string.connect_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                        resumePending = true;
                                    }
                                }).setNegativeButton(R.string.exit_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitApp(ITelMobileDialerGUI.this);
                                    }
                                }).create();

            case 3:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(BrandingManager.getInstance(this).getIcon());
                builder.setTitle(R.string.operator_code);

                // Numbers only. OperatorCodeListener gets the field so it can read it when OK is
                // pressed.
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setHint(R.string.operator_code_hint);
                builder.setPositiveButton(android.R.string.ok, new OperatorCodeListener(this, input));
                builder.setOnCancelListener(new OperatorCodeCancelListener(this));
                AlertDialog dialog = builder.create();
                // Set some padding
                dialog.setView(input, 10, 10, 10, 10);
                return dialog;
            case 4:
                throw new NullPointerException();
            case 13:
                // Yes is handled by CredentialDialogListener; no or cancel finishes this screen.
                return new AlertDialog.Builder(this).setTitle(R.string.empty_credential_title)
                        .setIcon(BrandingManager.getInstance(this).getIcon())
                        .setMessage(R.string.empty_credential_alert)
                        .setPositiveButton(R.string.yes_button, new CredentialDialogListener(this))
                        .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).create();

            // VoIP dials with type 13 and call-through with type 14. The number is read when the
            // button is pressed, and cancel just dismisses the dialog.
            case 14:
                return new AlertDialog.Builder(this).setTitle(R.string.call_routing_title).setIcon(BrandingManager.getInstance(this).getIcon())
                        .setMessage(R.string.call_routing_message).setPositiveButton(R.string.call_routing_voip, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dispatchDial(ITelMobileDialerGUI.this, getNumberText(), 13);
                            }
                        }).setNegativeButton(R.string.call_routing_callthrough, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dispatchDial(ITelMobileDialerGUI.this, getNumberText(), 14);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dismissDialog(14);
                            }
                        }).create();
        }

        return null;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.more, menu);
        return true;
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // The rotator reschedules itself on the main looper, so it is removed with the screen.
        handler.removeCallbacks(operatorWebsiteRotator);
    }

    @Override
    public final boolean onLongClick(View v) {
        // Registered only on the delete key, so a long press there empties the number.
        setNumber("");
        return true;
    }

    public void onMoreClick(View view) {
        // Opens the same page as the "more" menu item.
        startActivity(new Intent(this, MorePageActivity.class));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.more) {
            startActivity(new Intent(this, MorePageActivity.class));
        }
        // The superclass still runs for every item, including "more".
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onPause() {
        super.onPause();
    }

    @Override
    protected final void onStop() {
        super.onStop();
    }

    /**
     * Puts the cursor at the end of the new text. An exception, for example from a null number at
     * length(), is logged and not thrown.
     */
    public final synchronized void setNumber(String number) {
        try {
            numberView.setText(number);
            numberView.setSelection(number.length());
        } catch (Exception e) {
            Logger.warning(e);
        }

    }

    /**
     * The null check allows calls before onCreate has found the view.
     */
    public final void setStatusText(String text) {
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Stores and shows the text as the registration status and sends the current balance title to
     * the parent again.
     */
    public final void setInfoText(String text) {
        registrationStatus = text;
        setStatusText(text);
        ((RootActivity)this.getParent()).setBalanceTitle(balanceTitle);

    }

    /**
     * Does nothing until the operator view exists.
     */
    public final void setOperatorName(String text) {
        if (operatorView != null)
            operatorView.setText(text);
    }

    /**
     * One website is shown directly. Two or more start the rotator, removing any pending copy
     * first so only one chain runs. An empty list leaves the view as it is. Exceptions, such as
     * missing STUN info, are logged.
     */
    public final void updateWebsite() {
        try {
            StunInfo stunInfo = SIPProvider.getStunInfo();
            if (stunInfo.operatorWebsite.size() == 1) {
                if (websiteView != null)
                    websiteView.setText(stunInfo.operatorWebsite.get(0));
            } else if (stunInfo.operatorWebsite.size() > 1) {
                handler.removeCallbacks(operatorWebsiteRotator);
                handler.post(operatorWebsiteRotator);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
