/*
 * Shows one SMS thread for the phone number passed in the "number" extra, with a contact header, a
 * message list, an emoticon grid and a text box. onCreate normalizes the number into the static
 * currentNumber, sets up the list adapter and starts loader id 0. Each finished load swaps the
 * cursor into MessageCursorAdapter and restores the scroll position that the adapter saved while
 * binding rows. Binding the top row restarts the same loader until onLoadFinished sets reachedEnd.
 * Sending, copying and deleting messages go through local broadcasts and TopUpDatabase, and a
 * dial-pad broadcast carrying "startcall" closes the screen.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EmoticonItem;
import com.elvalio.itelmobiledialer.util.EmoticonUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.call_world_43883.R;

import adapters.BaseCursorAdapter;
import contacts.ContactCache;
import database.TopUpDatabase;

import java.util.ArrayList;
import java.util.Date;

import logging.Logger;

/**
 * The raw LoaderCallbacks type makes load results arrive as Object, so onLoadFinished casts them
 * to Cursor.
 */
public class ShowSMSDetailsActivity extends BaseActivity
    implements LoaderManager.LoaderCallbacks {

  /**
   * Caches the two child views of an emoticon cell so that recycled cells skip findViewById.
   */
  private static final class EmoticonViewHolder {

    TextView shortcutView;
    ImageView iconView;
  }

  /**
   * Holds the views of one message row; newView stores it as the row's tag and bindView reads it
   * back.
   */
  static final class MessageViewHolder {

    LinearLayout contentLayout;
    TextView contentText;
    TextView timeText;
    ImageView typeIcon;
  }

  final class MessageCursorAdapter extends BaseCursorAdapter {

    @Override
    public final void bindView(View v, Context context, Cursor c) {
      MessageViewHolder holder = (MessageViewHolder) v.getTag();

      // Every row bind records the first visible position and its pixel offset, so onLoadFinished() can put the
      // list back in place after the cursor is replaced. With no visible child the offset falls
      // back to 0.
      savedListPosition = smsListView.getFirstVisiblePosition();
      View view = smsListView.getChildAt(0);
      savedListOffset = (view == null) ? 0 : view.getTop();

      // The "date" value is read as a long and passed to new Date(long), so it is taken as
      // milliseconds since the epoch.
      String content = c.getString(c.getColumnIndex("content"));
      Long time = c.getLong(c.getColumnIndex("date"));
      short type = c.getShort(c.getColumnIndex("type"));

      holder.contentText.setText(EmoticonUtil.toSpannable(context, content));
      holder.timeText.setText(new Date(time).toLocaleString());
      // Type codes choose the icon: 1 shows the failed icon, 2 the pending icon, and any other
      // value, for example 0 or 3, the successful icon.
      if (type == 1) {
        holder.typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.sms_failed));
      } else if (type == 2) {
        holder.typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ims_sending_pending));
      } else {
        holder.typeIcon.setImageDrawable(getResources().getDrawable(R.drawable.sms_successful));
      }

      // Binding row 0 while reachedEnd is false issues the loader call for id 0 again. onLoadFinished() sets
      // reachedEnd once a load brings no change, which stops this from repeating whenever the top
      // row is bound.
      if (c.getPosition() == 0 && !reachedEnd) {
        LoaderManager.getInstance(ShowSMSDetailsActivity.this).restartLoader(0, null, ShowSMSDetailsActivity.this);
      }
    }

    public MessageCursorAdapter() {
      super(ShowSMSDetailsActivity.this, true);
    }

    @Override
    public final View newView(Context context, Cursor c, ViewGroup parent) {
      // The row is inflated with a null parent, so the layout_ attributes on the row layout's root
      // are not applied from the ListView.
      View v = getLayoutInflater().inflate(R.layout.sms_show_details_layout_row, null);

      MessageViewHolder holder = new MessageViewHolder();
      holder.contentLayout = (LinearLayout) v.findViewById(R.id.sms_content);
      holder.contentText = (TextView) v.findViewById(R.id.content_text);
      holder.timeText = (TextView) v.findViewById(R.id.pcl_time);
      holder.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
      // Each new row gets its own long-click listener on the message body, while the list as a
      // whole is also registered for the context menu in onCreate.
      holder.contentLayout.setOnLongClickListener(new MessageLongClickListener());
      v.setTag(holder);

      return v;
    }
  }

  /**
   * Backs the emoticon grid with the list it is given, and uses each position as the item id.
   */
  public final class EmoticonAdapter extends BaseAdapter {

    private ArrayList<EmoticonItem> emoticons;

    @Override
    public final Object getItem(int position) {
      return emoticons.get(position);
    }

    @Override
    public final long getItemId(int position) {
      return position;
    }

    @Override
    public final int getCount() {
      return emoticons.size();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      EmoticonViewHolder holder;
      // A null convertView means a fresh cell must be inflated and tagged; otherwise the cached
      // holder is reused.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.emoticons_layout, null);
        holder = new EmoticonViewHolder();

        holder.shortcutView = ((TextView) convertView.findViewById(R.id.emo_shortcut));
        holder.iconView = ((ImageView) convertView.findViewById(R.id.emo_icon));
        convertView.setTag(holder);
      } else {
        holder = (EmoticonViewHolder) convertView.getTag();
      }

      final EmoticonItem item = emoticons.get(position);
      holder.iconView.setImageDrawable(getResources().getDrawable(item.iconResId));
      holder.shortcutView.setText(item.shortcut);

      // The listener is set again on every call because a recycled cell may now show a different
      // item.
      convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // This passes the item's own index, not the grid position, and insertEmoticon looks
              // it up in emoticonPadItems.
              ShowSMSDetailsActivity.this.insertEmoticon(item.index);
            }
          });
      return convertView;
    }

    public EmoticonAdapter(ArrayList<EmoticonItem> emoticons) {
      this.emoticons = emoticons;
    }
  }

  /**
   * Because this field is static, it keeps the value from the last screen that set it, or "" at
   * first, when the intent has no extras. Sending and thread deletion both read it.
   */
  public static String currentNumber = "";

  private Button deleteThreadButton;
  private TextView contactNameView;
  private ImageView contactImageView;
  private TextView contactNumberView;
  TopUpDatabase database;
  private MessageCursorAdapter smsAdapter;

  /**
   * Compared with lastCursorCount in onLoadFinished, and capped into loaderLimit.
   */
  int requestedCount = 0;

  private int savedListPosition = 0;
  private int savedListOffset = 0;
  private int lastCursorCount = 0;
  ListView smsListView = null;
  private boolean reachedEnd = false;
  private GridView emoticonPad = null;

  private EditText messageInput = null;
  /**
   * Holds requestedCount capped at 20. For example, 35 gives 20 and 7 gives 7.
   */
  int loaderLimit = 0;

  @Override
  public final Loader onCreateLoader(int id, Bundle args) {
    // Every id gets the same loader type, with this activity passed both as the context and as the
    // second argument.
    return new SmsDetailsLoader(this, this);
  }

  @Override
  public final void onLoaderReset(Loader loader) {
    // Drops the adapter's reference to the old cursor when the loader is reset.
    smsAdapter.changeCursor(null);
  }

  @Override
  public final void onLoadFinished(Loader loader, Object data) {
    Cursor c = (Cursor) data;
    smsAdapter.changeCursor(c);

    // The scroll position is restored right after the swap, using the values captured during the
    // last binds, so the list does not jump to the top.
    smsListView.setSelectionFromTop(savedListPosition, savedListOffset);

    Logger.debug(" %s", Boolean.valueOf(false));
    loaderLimit = (requestedCount > 20) ? 20 : requestedCount;
    Logger.debug(" %s", Integer.valueOf(loaderLimit));

    // Example: with requestedCount 20 and lastCursorCount 0, the runnable is posted to the list's
    // queue, and lastCursorCount becomes the new cursor's count. lastCursorCount is taken from the
    // cursor rather than from requestedCount.
    if (requestedCount != lastCursorCount) {
      smsListView.post(new SmsListRunnable(this));

      lastCursorCount = c.getCount();
      reachedEnd = false;
    } else {
      reachedEnd = true;
    }
  }

  /**
   * The emoticon button toggles this flag. onBackPressed checks the view's real visibility
   * instead.
   */
  private boolean emoticonPadShown = false;

  /**
   * Created with the activity, registered in onCreate and unregistered in onDestroy.
   */
  private BroadcastReceiver dialpadReceiver = new DialpadIntentReceiver();

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityUtil.prepareActivity(this);
    setContentView(R.layout.sms_show_details_layout);

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setTitle(getString(R.string.title_sms_details));
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    new Handler();
    database = TopUpDatabase.getInstance(this);

    contactNameView = ((TextView) findViewById(R.id.contact_name));
    contactImageView = ((ImageView) findViewById(R.id.contact_image));
    contactNumberView = ((TextView) findViewById(R.id.contact_number));
    deleteThreadButton = ((Button) findViewById(R.id.delete_sms_thread));

    messageInput = ((EditText) findViewById(R.id.sms_message_text));
    // Any editor action hides the emoticon grid. Returning false leaves the action to its default
    // handling.
    messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            ShowSMSDetailsActivity.this.findViewById(R.id.emo_pad).setVisibility(View.GONE);
            return false;
          }
        });
    emoticonPad = ((GridView) findViewById(R.id.emo_pad));

    // One column per 50dp of screen width.
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    float density = getResources().getDisplayMetrics().density;
    // Example: a 1080 px wide screen at density 3 gives 1080 / 150 = 7.2, which is truncated to 7
    // columns.
    float columns = size.x / (50.0F * density);
    emoticonPad.setNumColumns((int) columns);
    emoticonPad.setAdapter(new EmoticonAdapter(EmoticonUtil.emoticonPadItems));
    ((ImageButton) findViewById(R.id.button_emoticon)).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (ShowSMSDetailsActivity.this.emoticonPadShown) {
              ShowSMSDetailsActivity.this.emoticonPadShown = false;
              ShowSMSDetailsActivity.this.emoticonPad.setVisibility(View.GONE);
            } else {
              ShowSMSDetailsActivity.this.emoticonPadShown = true;
              ShowSMSDetailsActivity.this.emoticonPad.setVisibility(View.VISIBLE);
            }
          }
        });

    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      String phoneNo = bundle.getString("number");
      currentNumber = phoneNo;

      // The normalized form is what the contact lookup, the photo cache and the thread deletion
      // all use, so they agree on one key.
      currentNumber = database.normalizeNumber(phoneNo);
      String contact = ContactLookup.getContactName(this, currentNumber);
      // With no contact name found, the name line shows the number and the number line shows
      // "Unknown".
      if (TextUtils.isEmpty(contact)) {
        contact = currentNumber;
        contactNumberView.setText("Unknown");
      } else {
        contactNumberView.setText(currentNumber);
      }
      contactNameView.setText(contact);

      // The photo is looked up by the normalized number, and the contact text is passed along for
      // the image call to use.
      ImageUtil.loadImageOrInitials(this, ContactCache.photoByNumber.get(currentNumber), contactImageView, contact);
    }
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(this.dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

    smsListView = ((ListView) findViewById(R.id.sms_list));
    smsAdapter = new MessageCursorAdapter();
    smsListView.setAdapter(smsAdapter);
    registerForContextMenu(smsListView);

    // Uses the same id 0 that bindView restarts, so both refer to one loader.
    LoaderManager.getInstance(this).initLoader(0, null, this);

    deleteThreadButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Deletes every message stored for currentNumber, then closes the screen.
            TopUpDatabase.getInstance(ShowSMSDetailsActivity.this.getApplicationContext()).deleteThread(ShowSMSDetailsActivity.currentNumber);
            ShowSMSDetailsActivity.this.finish();
          }
        });
  }

  /**
   * value is an EmoticonItem index used directly as a list position, so each item's index must
   * match its position in emoticonPadItems. The shortcut is appended at the end of the text, not
   * at the cursor.
   */
  public final void insertEmoticon(int value) {
    EmoticonItem item = EmoticonUtil.emoticonPadItems.get(value);
    String s = messageInput.getText() + item.shortcut;
    messageInput.setTextKeepState(s);
  }

  @Override
  public final void onBackPressed() {
    // Back closes an open emoticon grid first and only leaves the screen when the grid is hidden.
    if (this.emoticonPad.getVisibility() == View.VISIBLE) {
      this.emoticonPadShown = false;
      this.emoticonPad.setVisibility(View.GONE);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Hides the grid and then sends the typed text as it is, which may be empty.
   */
  public void onClick(View v) {
    this.emoticonPadShown = false;
    this.emoticonPad.setVisibility(View.GONE);

    // The recipient is the thread's number, sent as a one-element "to1" array,
    // with the typed text under "compose". The input is cleared after the intent is handed off.
    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    intent.putExtra("sendsms", "");
    intent.putExtra("to1", new String[] {
        currentNumber });

    intent.putExtra("compose", this.messageInput.getText().toString());
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    this.messageInput.setText("");
  }

  @Override
  public final boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.copy_item) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      if (info != null) {
        // info.id is the adapter's row id for the pressed row, turned into a String to look up the
        // message body.
        String text = TopUpDatabase.getInstance(this).getSmsContent(info.id + "");
        // "clipboard" is the value of Context.CLIPBOARD_SERVICE.
        ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
        ClipData clip = ClipData.newPlainText("message", text);

        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Message copied", Toast.LENGTH_SHORT).show();
      }
      return true;
    } else if (itemId == R.id.delete_item) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      if (info != null) {
        // The row is deleted by its id; the loader then loads the thread again.
        TopUpDatabase.getInstance(this).deleteSmsById(info.id + "");
        Toast.makeText(this, "Message deleted successfully", Toast.LENGTH_SHORT).show();
      }
      return true;
    }
    // Any other menu item falls through to the default handling.
    return super.onContextItemSelected(item);
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Every long-pressed row in the registered list shows the same copy and delete menu.
    getMenuInflater().inflate(R.menu.context_menu_edit_options, menu);
  }

  @Override
  protected final void onDestroy() {
    // This pairs with the call in onCreate that passed dialpadReceiver, and uses the same
    // LocalBroadcastManager.getInstance(this) object.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dialpadReceiver);
    super.onDestroy();
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // The toolbar's up arrow goes through onBackPressed, so it also closes the emoticon grid
    // before leaving. The super result is still returned.
    if (itemId == android.R.id.home) {
      onBackPressed();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected final void onResume() {
    super.onResume();
  }

  @Override
  protected final void onUserLeaveHint() {
    super.onUserLeaveHint();
  }

  /** A call started from the dial pad closes the thread. */
  final class DialpadIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts on this filter without the "startcall" extra are ignored.
      if (intent.hasExtra("startcall")) {
        finish();
      }
    }
  }
}
