package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The contacts' side index: one letter per section of the list, top to bottom.
 */
public class CustomLinearLayout extends LinearLayout {
    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each section is {label, list position as a string}. A section starts where the contact list
     * shows a header: at the first row, and at a letter that differs from the previous name's
     * first character. Names starting with anything but a letter are labelled "#".
     */
    public ArrayList<Object[]> buildSections(Cursor cursor) {
        ArrayList<Object[]> sections = new ArrayList<>();
        String previous = "";
        int column = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            String name = cursor.getString(column);
            String first = TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase(Locale.ENGLISH);
            boolean letter = !first.isEmpty() && Character.isLetter(first.charAt(0));
            if (!first.isEmpty() && (previous.isEmpty() || (letter && !first.equals(previous)))) {
                sections.add(new Object[]{letter ? first : "#", String.valueOf(cursor.getPosition())});
            }
            previous = first;
        }
        return sections;
    }

    public void setSections(ArrayList<Object[]> sections) {
        removeAllViews();
        for (Object[] section : sections) {
            TextView label = new TextView(getContext());
            label.setText((String) section[0]);
            label.setGravity(Gravity.CENTER);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }
}
