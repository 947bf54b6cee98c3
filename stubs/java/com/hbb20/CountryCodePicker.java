// Stand-in for hbb20's CountryCodePicker: shows the chosen country's calling code, which
// libphonenumber gives for the country's ISO code. It has no country list of its own.
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class CountryCodePicker extends TextView {
    private String countryCode = "";

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The digits, without "+"
    public String getSelectedCountryCode() {
        return countryCode;
    }

    // v() and w() are display switches known only by these names; this plain picker has nothing
    // to switch.
    public void v() {
    }

    public void w() {
    }

    // An unknown ISO code leaves the country as it was
    public void setCountryForNameCode(String nameCode) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(nameCode.toUpperCase(Locale.ROOT));
        if (code != 0) {
            countryCode = String.valueOf(code);
            setText("+" + countryCode);
        }
    }
}
