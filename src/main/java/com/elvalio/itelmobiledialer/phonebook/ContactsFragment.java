package com.elvalio.itelmobiledialer.phonebook;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ContactListScrollListener;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import adapters.BaseCursorAdapter;
import listeners.AddContactClickListener;
import logging.Logger;
import listeners.SideIndexPreDrawListener;
import models.ContactInfo;

public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Side index drag offset, shared by all ContactsFragment instances because it is static.
     * SideIndexGestureListener accumulates it, and scrollToSection maps sideIndexScrollY onto a
     * section.
     */
    static float sideIndexScrollX = 0;
    static float sideIndexScrollY = 0;
    static float scrollTotalX = 0;
    static float scrollTotalY = 0;
    /**
     * Static, so one flag serves both tabs. drawSideIndex clears it and queries once. It is set
     * true again on view setup, on resume and whenever loader 0 delivers.
     */
    public static boolean needsSideIndexRefresh = true;
    /**
     * Null until onCreateView inflates the view. drawSideIndex, the adapter constructor and the gesture
     * detectors all read it, so onCreateView must run first.
     */
    private static Context appContext = null;
    SearchView searchView;
    String searchQuery;
    private View rootView = null;
    private String columnNames[] = null;
    GestureDetector gestureDetector;
    /**
     * Set this before loader 0 is created, because onCreateLoader picks the favorite loader or the contacts
     * query from it.
     */
    public ContactType contactType = ContactType.all; //从何处查找联系人
    ContactAdapter adapter;
    TextView scrollText = null;
    CustomLinearLayout sideIndex = null;
    private RelativeLayout mainWindow = null;
    private EditText searchText = null;
    private ImageButton addContactButton = null;
    private Handler handler = null;
    /**
     * Built from loader 0's cursor. scrollToSection reads each entry as label at [0] and list
     * position at [1].
     */
    private ArrayList<Object[]> sectionList = null;
    private boolean fisrtLoad = true;

    /**
     * Keyed by contact id and filled from loader 1. A later row with the same id replaces the
     * earlier one, so only one number per contact is kept.
     */
    private HashMap<Long, ContactInfo> contactMap = null;

    //重新查询联系人并绘制侧边字母索引，仅在需要刷新时执行一次
    public static void drawSideIndex(ContactsFragment fragment) {
        // The flag is cleared before querying, so later pre-draw passes skip the query until
        // something sets it true again.
        if (needsSideIndexRefresh) {
            needsSideIndexRefresh = false;
            Logger.debug("On Pre draw drawSideIndex  %s", Boolean.FALSE);
            Cursor cursor;
            // Both branches use the same selection and localized sort, so the sections follow the
            // list order. A non-empty search narrows through the provider's filter URI.
            if (fragment.searchText.getText().toString().equals("")) {
                Logger.debug("empty search text");
                cursor = appContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                        "has_phone_number = '1'", null, "display_name COLLATE LOCALIZED ASC");
            } else {
                Logger.debug("nonempty search text");
                Uri filterUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                        Uri.encode(fragment.searchText.getText().toString()));
                cursor = appContext.getContentResolver().query(filterUri,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                        "has_phone_number = '1'", null, "display_name COLLATE LOCALIZED ASC");
            }
            // A null cursor leaves the previous sections in place.
            if (cursor != null) {
                fragment.sideIndex.setSections(fragment.sideIndex.buildSections(cursor));
                fragment.scrollText.setVisibility(View.INVISIBLE);
                fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
                cursor.close();
            }
        }
    }

    /**
     * 此片段已添加到Activity。
     *
     * @param savedInstanceState 如果重新创建Fragment，则这是
     *                           以前的状态。否则它的空值。
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true); //允许添加到操作栏
        if (savedInstanceState != null) {
            fisrtLoad = savedInstanceState.getBoolean("fisrtLoad");
        }


        //使用Loader管理后台查询。
        LoaderManager.getInstance(this).initLoader(0, null, this);

        // The map must exist before loader 1 is requested, because its results and its reset both
        // use it.
        contactMap = new HashMap<>();
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }


    /**
     * 用菜单中的项目填充操作栏。
     *
     * @param menu     Menu: actionbar项目填充
     * @param inflater MenuInflater: 用xml的菜单实例膨胀
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact, menu);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                //搜索框中输入的文本改变时的事件
                @Override
                public final boolean onQueryTextChange(String newText) {

                    searchContacts(newText); //搜索联系人
                    return true;
                }

                @Override
                public final boolean onQueryTextSubmit(String query) {
                    return false;
                }
            };

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(queryTextListener);
        }
    }


    /**
     * Empty text is treated as null, so repeated empty or identical text returns early. Example:
     * "an" then "an" does nothing; "an" then "" re-requests loader 0 unfiltered.
     */
    public final void searchContacts(String newText) {
        Logger.info("searchText() new text:  %s", newText);
        if (TextUtils.isEmpty(newText)) {
            newText = null;
        }
        if (searchQuery == null && newText == null) {
            return;
        }
        if (searchQuery != null && searchQuery.equals(newText)) {
            return;
        }
        // searchQuery must be updated before loader 0 is re-requested, because onCreateLoader reads it.
        searchQuery = newText;
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    //加载程序不会自动进行查询--在Fragment上覆盖并实现它们来自己做这件事。
    @Override
    public final Loader onCreateLoader(int id, Bundle args) {

        // Id 0 is the contact list. Any other id gets the numbers loader, and only ids 0 and 1 are
        // requested.
        if (id == 0) {
            Loader loader;

            // The favorite loader ignores searchQuery and columnNames.
            if (contactType == ContactType.favorite) {
                loader = new FavoriteContactsLoader(this, getActivity());
            } else {
                //也许我们不必查询这些领域...

                columnNames = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};

                Uri contactsUri;
                if (!TextUtils.isEmpty(searchQuery)) {
                    // The query is URI-encoded, so spaces or '/' stay inside a single path
                    // segment.
                    contactsUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
                } else {
                    contactsUri = ContactsContract.Contacts.CONTENT_URI;
                }
                // Drops rows with a null or empty name or without a phone number. The header code
                // reads the first character of every name.
                loader = new CursorLoader(getActivity(), contactsUri, columnNames, "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOT NULL) AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))", null, "display_name COLLATE LOCALIZED ASC");
            }
            return loader;
        }

        //第二个加载器
        return new ContactNumbersLoader(this, getActivity());

    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Resetting loader 0 detaches the cursor from the adapter; resetting loader 1 empties the
        // number map.
        if (loader.getId() == 0) {
            adapter.changeCursor(null);
        } else {
            contactMap.clear();
        }
    }

    @Override
    public final void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (searchView != null && !visible) searchView.setIconified(true);
    }

    //Fragment现在可以与父Activity进行通信
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //创建使用条目填充列表的适配器。
        adapter = new ContactAdapter();
        setListAdapter(adapter);


        // Forces drawSideIndex to query again on the next pre-draw.
        needsSideIndexRefresh = true;
        handler = new Handler();

        // rootView was set in onCreateView; every view lookup below depends on it.
        mainWindow = (RelativeLayout) rootView.findViewById(R.id.main_window);

        searchText = (EditText) rootView.findViewById(R.id.searchText);

        searchText.addTextChangedListener(new SearchTextWatcher());
        addContactButton = (ImageButton) rootView.findViewById(R.id.add_contact);
        addContactButton.requestFocus();

        addContactButton.setOnClickListener(new AddContactClickListener(this));


        scrollText = (TextView) rootView.findViewById(R.id.scroll_text);
        scrollText.setVisibility(View.INVISIBLE);

        mainWindow.getViewTreeObserver().addOnPreDrawListener(new SideIndexPreDrawListener(this));

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        ContactListScrollListener scrollListener = new ContactListScrollListener(adapter);
        listView.setOnScrollListener(scrollListener);

        sideIndex = (CustomLinearLayout) rootView.findViewById(R.id.side_index);
        gestureDetector = new GestureDetector(appContext, new SideIndexGestureListener());
        //使用OnTouch代替OnClick
        sideIndex.setOnTouchListener(new SideIndexTouchListener(this));
        GestureDetector scrollOffsetGestureDetector = new GestureDetector(appContext, new ScrollOffsetGestureListener());

    }


    /**
     * 来自活动的返回结果
     *
     * @param requestCode 请求代码
     * @param resultCode  Activity在返回片段时返回的代码。
     * @param data        Intent从打开的Fragment返回
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 为Fragment提供用户界面
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //设置全局应用程序上下文
        appContext = inflater.getContext().getApplicationContext();


        // rootView is kept because onActivityCreated looks up all child views from it.
        return rootView = inflater.inflate(R.layout.phonebook_contacts, container, false);
    }


    /**
     * 菜单中的项目被选中时调用
     *
     * @param item 来自菜单的Item
     * @return 处理了添加联系人则为true，否则为false
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.add_contact) {
            Intent intent = new Intent("android.intent.action.INSERT", ContactsContract.Contacts.CONTENT_URI);
            startActivity(intent);

            return true;
        }
        return false;
    }


    /**
     * 暂停fragment
     */
    @Override
    public final void onPause() {
        super.onPause();
        scrollText.setVisibility(View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    /**
     * 恢复Fragment
     */
    @Override
    public final void onResume() {
        super.onResume();
        needsSideIndexRefresh = true;
        mainWindow.requestFocus();
        scrollText.setVisibility(View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }


    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate restores.
        outState.putBoolean("fisrtLoad", fisrtLoad);
    }

    /**
     * 加载完成（所有数据可用）。游标兼容
     *
     * @param loader 完成加载的加载器
     * @param result Loader返回的内容
     */
    @Override
    public final void onLoadFinished(Loader loader, Object result) {
        Cursor data = (Cursor) result;

        // Id 0 delivers contact rows. Any other id delivers the number cursor with _id and number
        // columns.
        if (loader.getId() == 0) {

            adapter.changeCursor(data);
            // Sections are set here, but the flag still makes drawSideIndex rebuild them on the
            // next pre-draw.
            needsSideIndexRefresh = true;

            if (data != null) {
                sectionList = sideIndex.buildSections(data);
                sideIndex.setSections(sectionList);
                scrollText.setVisibility(View.GONE);
            }

        } else {

            if (data != null && data.moveToFirst()) {
                //仅在联系人不为空时执行，否则为CursorIndexOutOfBoundsException
                do {
                    ContactInfo contactInfo = new ContactInfo();
                    // The id is read as an int and widened to long for the map key.
                    contactInfo.contactId = data.getInt(data.getColumnIndex("_id"));
                    contactInfo.number = data.getString(data.getColumnIndex("number"));

                    data.getInt(data.getColumnIndex("presencestate"));
                    data.getString(data.getColumnIndex("presencenote"));
                    synchronized (contactMap) {
                        contactMap.put((long) contactInfo.contactId, contactInfo);
                    }

                } while (data.moveToNext()); //向前移动光标到下一行
            }
        }

    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Maps the drag Y onto equal slices of the side index height. Example: height 520 and 26
     * sections give 20 px each, so Y 130 → 6, Y 600 → 30 clamped to 25, and negatives clamp to 0.
     * Zero height makes the division infinite, which selects the last section.
     */
    public final void scrollToSection() {
        if (sectionList != null && sectionList.size() > 0) {
            int position = (int) (sideIndexScrollY / ((double) sideIndex.getHeight() / sectionList.size()));
            if (position >= sectionList.size()) {
                position = sectionList.size() - 1;
                Logger.debug(" %s", position);
            }
            if (position < 0) {
                position = 0;
                Logger.debug(" %s", position);
            }

            Logger.debug(" %s", position);
            final Object[] section = sectionList.get(position);
            final String text = (String) section[0];
            scrollText.setVisibility(View.VISIBLE);

            // The label text is posted through the handler, so it is applied on a later pass of
            // that looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollText.setText(text);
                }
            });

            // section[1] must hold an integer string, or parseInt throws.
            position = Integer.parseInt(section[1].toString());
            if (position < 0) {
                position = 0;
            }
            getListView().setSelection(position);
        }
    }


    private final class SearchTextWatcher implements TextWatcher {

        SearchTextWatcher() {
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke goes through searchContacts, which ignores repeated text.
            searchContacts(searchText.getText().toString());
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }
    }


    /**
     * 联系人列表视图的适配器。游标和视图保存。
     */
    final class ContactAdapter extends BaseCursorAdapter {

        public ContactAdapter() {
            super(ContactsFragment.appContext, false);
        }

        // The number loader 1 found for the contact, or null
        ContactInfo contactInfo(long contactId) {
            return contactMap.get(contactId);
        }

        @Override
        public final boolean areAllItemsEnabled() {
            // False makes ListView consult each row's enabled state.
            return false;
        }

        /**
         * 使用布局管理绑定的视图holder中的舞台位置。
         *
         * @param view    已经存在的视图
         * @param context 上下文感知信息提供者
         * @param cursor  ContentProvider返回的数据
         */
        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) return;

            ContactViewHolder holderInstance = (ContactViewHolder) view.getTag();
            // Recomputed on every bind, because recycled rows keep the old holder.
            holderInstance.isHeader = isFirstInSection(cursor);
            final String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            if (!TextUtils.isEmpty(displayName)) {
                if (holderInstance.isHeader) {
                    holderInstance.headLayout.setVisibility(View.VISIBLE);
                    // Names starting with a digit or symbol show "#".
                    if (!Character.isLetter(displayName.charAt(0))) {
                        holderInstance.headerView.setText("#");
                    } else //抬手
                        holderInstance.headerView.setText(displayName.substring(0, 1).toUpperCase());
                } else {
                    holderInstance.headLayout.setVisibility(View.GONE);
                }
            }
            holderInstance.nameView.setText(displayName);

            final String uri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            final long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // An empty or null thumbnail URI is passed as null.
            if (TextUtils.isEmpty(uri)) {
                ImageUtil.loadImageOrInitials(ContactsFragment.this.getActivity(), null, holderInstance.photoView, displayName);
            } else {
                ImageUtil.loadImageOrInitials(ContactsFragment.this.getActivity(), uri, holderInstance.photoView, displayName);
            }

            // Recreated on every bind so a recycled row never keeps another contact's name, id or
            // URI.
            holderInstance.contentLayout.setOnClickListener(new ContactClickListener(this, displayName, id, uri));
            view.setOnTouchListener(new ContactRowTouchListener());
        }

        /**
         * 创建要填充和返回的视图。在此片段的整个生命周期中，每个条目仅称为不超过一次。
         *
         * @param context 上下文感知信息提供者
         * @param cursor  ContentProvider返回的数据
         * @param parent  由超类管理
         * @return 已创建并存在
         */
        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {

            final View itemView = ContactsFragment.this.getLayoutInflater().inflate(R.layout.phonebook_contact_row, null);
            itemView.setBackgroundResource(R.drawable.phonebook_list_background_activated);
            ContactViewHolder holderInstance = new ContactViewHolder();
            holderInstance.nameView = (TextView) itemView.findViewById(R.id.tvName);
            holderInstance.photoView = (ImageView) itemView.findViewById(R.id.contact_image);
            holderInstance.headerView = (TextView) itemView.findViewById(R.id.header);
            holderInstance.contentLayout = (LinearLayout) itemView.findViewById(R.id.content);
            holderInstance.headLayout = (LinearLayout) itemView.findViewById(R.id.head);

            holderInstance.isHeader = isFirstInSection(cursor);

            // bindView relies on this tag being a ContactViewHolder.
            itemView.setTag(holderInstance);

            return itemView;
        }

        /**
         * A row starts a section when there is no previous row, the previous name is null or
         * empty, or its first letter differs case-insensitively. Example: "adam" after "Zoe" →
         * true; "Anna" after "adam" → false. A non-letter name after the first row is never a
         * header.
         */
        public final boolean isFirstInSection(Cursor cursor) {
            int pos = cursor.getPosition();
            final String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            String prevDisplayName;
            if (cursor.moveToPosition(pos - 1)) {
                prevDisplayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            } else {
                prevDisplayName = "";
            }
            // Restores the row so the caller's later reads in bindView come from the same contact.
            cursor.moveToPosition(pos);

            if (prevDisplayName == null) prevDisplayName = "";
            if (prevDisplayName.equalsIgnoreCase("")
                    || (Character.isLetter(displayName.toUpperCase(Locale.ENGLISH).charAt(0))
                    && !displayName.toUpperCase(Locale.ENGLISH).substring(0, 1).equalsIgnoreCase(
                    prevDisplayName.toUpperCase(Locale.ENGLISH).substring(0, 1)))) {

                return true;
            }

            return false;
        }
    }


    /**
     * 保存视图显示的ViewHolder
     */
    static final class ContactViewHolder {
        boolean isHeader;
        TextView nameView;
        ImageView photoView;
        TextView headerView;
        LinearLayout contentLayout;
        LinearLayout headLayout;
    }


    final class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {

        //MotionEvent: [ACTION_DOWN] 手指放到屏幕上的那一刻
        @Override
        public final boolean onDown(MotionEvent event) {
            // onDown's return value is what GestureDetector reports as handled for the down event.
            return true;
        }

        //MotionEvent： [ACTION_MOVE] 手指在屏幕上滑动的那一刻 ACTION_UP 手指从屏幕上抬起的那一刻
        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX/Y are previous minus current, so subtracting them accumulates the finger's
            // displacement.
            sideIndexScrollX -= distanceX;
            sideIndexScrollY -= distanceY;

            // Jumps only while both accumulated offsets are non-negative.
            if (sideIndexScrollX >= 0 && sideIndexScrollY >= 0) {
                scrollToSection();
            }

            if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {
                scrollText.setVisibility(View.INVISIBLE);
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    final class ScrollOffsetGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrollTotalX -= distanceX;
            scrollTotalY -= distanceY;
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

    public enum ContactType {all, favorite}

}
