package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;

import com.bumptech.glide.Glide;

import adapters.BaseCursorAdapter;

/**
 * Holds back the contact photos the adapter's rows load while the list flings, and lets them load
 * once it slows down.
 */
public final class ContactListScrollListener implements AbsListView.OnScrollListener {
    public ContactListScrollListener(BaseCursorAdapter adapter) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_FLING) {
            Glide.with(view.getContext()).pauseRequests();
        } else {
            Glide.with(view.getContext()).resumeRequests();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
