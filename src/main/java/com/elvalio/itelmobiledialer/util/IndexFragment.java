package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An A–Z plus "#" index column. Touch heights are mapped to letter positions through the map built
 * in onCreateView.
 */
public class IndexFragment extends Fragment {
    public static final int DEFAULT_INDEX = 0;
    ListView indexListView;
    Map<String, Integer> indexMap = new HashMap<>();
    int scrollIndex = DEFAULT_INDEX;
    ListView secondaryListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.elvalio.mobiledialer.call_world_43883.R.layout.index_layout, container, false);
        indexListView = view.findViewById(com.elvalio.mobiledialer.call_world_43883.R.id.lvIndex);
        IndexAdapter adapter = new IndexAdapter(getContext());
        indexListView.setAdapter(adapter);

        indexListView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured without a bound, a list is one row high; the index is one row per entry.
        int totalHeight = indexListView.getMeasuredHeight() * adapter.getCount();
        // maps touch heights to letter positions; each section ends with a null marker
        TreeMap<Double, Integer> valueHeightMap = new TreeMap<>();
        // Integer division: 550 px gives 20, not 20.37. The loop runs up to and including
        // totalHeight, so 540 px gives keys 0..540 and indices 0..27. A list under 27 px gets
        // 1 px sections, so the loop still ends.
        double sectionHeight = Math.max(1, totalHeight / 27);
        double heightValueIndex = 0;
        int index = 0;
        while (heightValueIndex <= totalHeight) {
            valueHeightMap.put(heightValueIndex, index);
            heightValueIndex = heightValueIndex + sectionHeight;
            // Leaves a 0.1 gap just below each next boundary whose floor lookup returns null.
            // Section 0 then covers [0, 19.9) and null covers [19.9, 20).
            valueHeightMap.put(heightValueIndex - 0.1, null);
            index++;
        }
        indexListView.setOnTouchListener(new IndexTouchListener(this, totalHeight, valueHeightMap));

        return view;
    }

    final class IndexAdapter extends BaseAdapter {
        /**
         * 26 letters from char 65 ('A') upward, plus "#" in slot 26.
         */
        private String[] letters = new String[27];
        LayoutInflater inflater;

        @Override
        public int getCount() {
            return letters.length;
        }

        @Override
        public Object getItem(int position) {
            return letters[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        IndexAdapter(Context context) {

            for (int x = 0; x < 26; x++) {
                letters[x] = Character.toString((char) (x + 65));
            }
            letters[26] = "#";
            // The context must be an Activity, or this cast throws ClassCastException.
            Activity a = (Activity) context;
            inflater = a.getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IndexViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(com.elvalio.mobiledialer.call_world_43883.R.layout.index_single_item, parent, false);
                holder = new IndexViewHolder();
                holder.label = (TextView) convertView.findViewById(com.elvalio.mobiledialer.call_world_43883.R.id.tvPhoneBookIndex);

                convertView.setTag(holder);
            } else {
                holder = (IndexViewHolder) convertView.getTag();
            }

            holder.label.setText(letters[position]);
            return convertView;
        }

        final class IndexViewHolder {
            TextView label;
        }
    }
}
