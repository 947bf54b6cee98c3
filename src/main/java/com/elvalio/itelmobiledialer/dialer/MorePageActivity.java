/*
 * Lists the labels of R.array.more_items and opens the matching screen when one is tapped.
 * onCreate runs ActivityUtil's preparation before setting the layout, then binds the labels to the
 * list; onItemClick maps the tapped position straight to a class in PAGES.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.call_world_43883.R;

/**
 * The "More" page: a list of the screens the tabs don't show.
 */
public class MorePageActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /** In the order of R.array.more_items. */
    private static final Class<?>[] PAGES = {SMSHistoryFragmentActivity.class, TopUpLogReportActivity.class,
            MoneyTransferActivity.class, SignupActivity.class, SignupActivityWithSMS.class, PasswordChangeDialogue.class, SettingsActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.prepareActivity(this);
        setContentView(R.layout.activity_more);
        ListView list = findViewById(R.id.more_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.more_items)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position indexes PAGES directly, so both arrays must keep the same order and
        // length; a label beyond the end of PAGES throws ArrayIndexOutOfBoundsException, and a
        // label out of order opens the wrong screen, for example position 2 always opens
        // MoneyTransferActivity.
        Intent intent = new Intent(this, PAGES[position]);
        if (PAGES[position] == SettingsActivity.class) {
            // Started on its own, Settings shows its up arrow and finishes when left.
            intent.putExtra("started_from", "more");
        }
        startActivity(intent);
    }
}
