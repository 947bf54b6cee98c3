package com.elvalio.itelmobiledialer.util;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.TreeMap;

/**
 * Letter index touches: the touch height picks a section (A-Z, then "#"), and the country list
 * scrolls to the first row of that letter. Touches in the gaps between sections do nothing.
 */
final class IndexTouchListener implements View.OnTouchListener {
    private final IndexFragment fragment;
    private final int totalHeight;
    private final TreeMap<Double, Integer> heightToIndex;

    IndexTouchListener(IndexFragment fragment, int totalHeight, TreeMap<Double, Integer> heightToIndex) {
        this.fragment = fragment;
        this.totalHeight = totalHeight;
        this.heightToIndex = heightToIndex;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        double y = event.getY();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && y >= 0 && y <= totalHeight) {
            Map.Entry<Double, Integer> section = heightToIndex.floorEntry(y);
            if (section != null && section.getValue() != null) {
                fragment.scrollIndex = section.getValue();
                String letter = fragment.scrollIndex == 26 ? "#" : String.valueOf((char) ('A' + fragment.scrollIndex));
                Integer position = fragment.indexMap.get(letter);
                if (position != null && fragment.secondaryListView != null) {
                    fragment.secondaryListView.setSelection(position);
                }
            }
        }
        return true;
    }
}
