/*
 * Shows call history as two pages, all calls and missed calls, kept in step with a two-tab
 * TabLayout by position: picking a tab moves the ViewPager, and swiping a page selects the
 * matching tab. onCreate() builds both tabs from the same badge layout, sets their labels and
 * hides their badges, then fills a MainPagerAdapter with one CallLogFragment per tab. The back key
 * hands control to the parent RootActivity's dialer, and each resume cancels the missed-call
 * notification.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallNotificationManager;
import com.elvalio.mobiledialer.call_world_43883.R;

public class CallLogActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {
    ViewPager viewPager;
    adapters.MainPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    TabLayout.Tab allTab;
    TabLayout.Tab missedTab;

    @Override
    public final void onCreate( Bundle bundle ) {
        super.onCreate( bundle );
        ActivityUtil.prepareActivity( this );
        setContentView( R.layout.calllog_activity_layout );
        Toolbar toolbar = findViewById( R.id.toolbar );
        // The toolbar must be installed as the support action bar first, or getSupportActionBar()
        // has nothing to return; the null check covers a missing bar.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null ) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle( getString( R.string.call_history ) );
        }
        tabLayout = (TabLayout) findViewById( R.id.tabLayout );
        allTab = tabLayout.newTab();
        // Each tab inflates its own copy of badge_tab_layout, so the label and badge lookups below
        // must go through that tab's getCustomView() and not through the activity.
        allTab.setCustomView( R.layout.badge_tab_layout );
        missedTab = tabLayout.newTab();
        missedTab.setCustomView( R.layout.badge_tab_layout );
        // Tabs are added all then missed, the same order as the fragments below, which
        // onTabSelected() and onPageSelected() rely on to match tabs and pages.
        tabLayout.addTab( allTab );
        tabLayout.addTab( missedTab );
        ((TextView) allTab.getCustomView().findViewById( R.id.tvTabLabel )).setText( getString( R.string.all ) );
        ((TextView) missedTab.getCustomView().findViewById( R.id.tvTabLabel )).setText( getString( R.string.missed ) );
        // Badges start hidden; nothing in this class makes them visible again.
        allTab.getCustomView().findViewById( R.id.tvTabBadge ).setVisibility( View.GONE );
        missedTab.getCustomView().findViewById( R.id.tvTabBadge ).setVisibility( View.GONE );
        // Clearing first leaves this activity as the only tab-selected listener on the layout.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(this);
        viewPager = (ViewPager) findViewById( R.id.viewPager );
        pagerAdapter = new adapters.MainPagerAdapter( getSupportFragmentManager() );
        pagerAdapter.addFragment( CallLogFragment.newInstance( CallLogFragment.CallLogType.all ) );
        pagerAdapter.addFragment( CallLogFragment.newInstance( CallLogFragment.CallLogType.missed ) );
        // With only two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // rebuild either list.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter( pagerAdapter );
        viewPager.addOnPageChangeListener( this );
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Left empty on purpose in effect: onPageSelected() calls select() on the tab that is already
     * selected, which TabLayout reports here instead of in onTabSelected(), so the tab and page
     * listeners stop after one round.
     */
    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }

    public void onClick( View view ) {
    }

    @Override
    public final boolean onKeyDown( int keyCode, KeyEvent keyEvent ) {
        // Other keys are reported as unhandled without calling super.
        if( keyCode != KeyEvent.KEYCODE_BACK )
            return false;

        // Precondition: the activity is embedded with a RootActivity parent; if getParent()
        // returns null or another type, this path throws instead of returning.
        RootActivity rootActivity = (RootActivity) getParent();
        rootActivity.switchToDialer();
        return true;
    }

    @Override
    protected final void onResume() {
        // Runs on every return to the foreground, so opening call history clears the missed-call
        // notification even without a new call.
        CallNotificationManager.getInstance( this ).cancelMissedCallNotification();
        super.onResume();
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        // A tab's position equals its page index only because tabs and fragments were added in the
        // same order.
        viewPager.setCurrentItem( tab.getPosition() );
    }

    @Override
    public final void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
    }

    @Override
    public final void onPageScrollStateChanged( int state ) {
    }

    @Override
    public final void onPageSelected( int position ) {
        tabLayout.getTabAt( position ).select();
    }

}
