package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;
import java.util.List;

/**
 * The countries offered for top-up, and the country code the server gave the session (it goes
 * into the hash of every later request).
 */
public class TopUpItemList {
    public final List<TopUpItem> items = new ArrayList<>();
    public String countryCode;
}
