package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;
import java.util.List;

import common.ProtocolMessage;

/**
 * One entry of a list the top-up server sends: a country, an operator, a service type or an
 * amount. The id is what the requests carry; the name is what the spinners show.
 */
public class TopUpItem {
    private final int id;
    private final String name;

    public TopUpItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The entries of a reply: the ints of one attribute paired in order with the strings of another. */
    public static List<TopUpItem> list(ProtocolMessage reply, int ids, int names) {
        List<Integer> idList = reply.getInts(ids);
        List<String> nameList = reply.getStrings(names);
        List<TopUpItem> items = new ArrayList<>();
        for (int i = 0; i < idList.size(); i++) {
            items.add(new TopUpItem(idList.get(i), nameList.get(i)));
        }
        return items;
    }
}
