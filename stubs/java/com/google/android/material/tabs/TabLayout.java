// Stand-in for material's TabLayout: a row of tabs, each showing its custom view; tapping one
// selects it and tells the listeners.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TabLayout extends LinearLayout {
    private final ArrayList<e_2> tabs = new ArrayList<>();
    private final ArrayList<b_2> listeners = new ArrayList<>();
    private e_2 selectedTab;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // addOnTabSelectedListener
    public void g(b_2 listener) {
        listeners.add(listener);
    }

    // addTab; the first tab added is selected
    public void h(e_2 tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        if (selectedTab == null) {
            select(tab);
        }
    }

    // clearOnTabSelectedListeners
    public void m() {
        listeners.clear();
    }

    // getTabAt
    public e_2 o(int index) {
        return tabs.get(index);
    }

    // newTab
    public e_2 q() {
        return new e_2(this);
    }

    void select(e_2 tab) {
        if (tab == selectedTab) {
            for (b_2 listener : listeners) {
                listener.b();
            }
            return;
        }
        if (selectedTab != null) {
            selectedTab.view.setSelected(false);
            for (b_2 listener : listeners) {
                listener.A();
            }
        }
        selectedTab = tab;
        tab.view.setSelected(true);
        for (b_2 listener : listeners) {
            listener.r(tab);
        }
    }

    // Tab
    public static final class e_2 {
        final TabLayout parent;
        final FrameLayout view;
        View customView;
        int position = -1;

        e_2(TabLayout parent) {
            this.parent = parent;
            view = new FrameLayout(parent.getContext());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    k();
                }
            });
        }

        // getCustomView
        public View e() {
            return customView;
        }

        // getPosition
        public int g() {
            return position;
        }

        // select
        public void k() {
            parent.select(this);
        }

        // setCustomView(layoutResId)
        public e_2 m(int layoutResId) {
            customView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, view, false);
            view.removeAllViews();
            view.addView(customView);
            return this;
        }
    }

    // OnTabSelectedListener as R8 left it: r = onTabSelected; A = onTabUnselected and
    // b = onTabReselected, both without the tab.
    public interface b_2 {
        void r(e_2 tab);

        void A();

        void b();
    }
}
