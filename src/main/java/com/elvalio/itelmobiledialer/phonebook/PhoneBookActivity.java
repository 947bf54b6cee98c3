package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.dialer.AdViewListener;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.call_world_43883.R;

import adapters.MainPagerAdapter;

public class PhoneBookActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

    TabLayout tabLayout;
    ViewPager viewPager;
    MainPagerAdapter pagerAdapter;
    TabLayout.Tab favoriteTab;
    TabLayout.Tab allTab;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.prepareActivity(this);

        setContentView(R.layout.phonebook_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getString(R.string.contacts));
        }

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        allTab = tabLayout.newTab();
        allTab.setCustomView(R.layout.badge_tab_layout);
        favoriteTab = tabLayout.newTab();
        favoriteTab.setCustomView(R.layout.badge_tab_layout);

        // Tabs are added in the same order as pager pages, so a tab index equals a pager position;
        // onTabSelected and onPageSelected rely on this.
        tabLayout.addTab(allTab);
        tabLayout.addTab(favoriteTab);

        ((TextView) allTab.getCustomView().findViewById(R.id.tvTabLabel)).setText(getString(R.string.all));
        ((TextView) favoriteTab.getCustomView().findViewById(R.id.tvTabLabel)).setText(getString(R.string.favourites));

        allTab.getCustomView().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
        favoriteTab.getCustomView().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);

        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        // Both pages are ContactsFragment instances. contactType is set before adding, since the
        // fragment reads it when creating loader 0.
        ContactsFragment allFragment = new ContactsFragment();
        allFragment.contactType = ContactsFragment.ContactType.all;
        pagerAdapter.addFragment(allFragment);
        ContactsFragment favoriteFragment = new ContactsFragment();
        favoriteFragment.contactType = ContactsFragment.ContactType.favorite;
        pagerAdapter.addFragment(favoriteFragment);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }


    @Override
    public final void onBackPressed() {
        // Back is handed to the parent, so this activity must be hosted in a RootActivity.
        RootActivity act = (RootActivity) getParent();
        act.handleBackPressed();
    }

    @Override
    protected final void onResume() {
        super.onResume();

        // 创建广告请求
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setAdListener(new AdViewListener(mAdView));

        mAdView.loadAd(adRequest); //在广告视图上加载广告

    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        //当选择一个选项卡时，请根据该选项卡更改viewpager
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    //当选定要显示的页面时触发
    @Override
    public final void onPageSelected(int position) {
        //根据页面更改此处的选项卡
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        // Selects the tab matching the page, which keeps both widgets in step in either direction.
        tab.select();
    }
}
