package contacts;

import java.util.HashMap;
import java.util.Map;

/**
 * Names and photo URIs of the device's contacts, keyed by number as TopUpDatabase.normalizeNumber
 * writes it. LoaderStarter fills both maps; the lists read them when they bind a row.
 */
public final class ContactCache {
    public static final Map<String, String> nameByNumber = new HashMap<>();
    public static final Map<String, String> photoByNumber = new HashMap<>();

    private ContactCache() {
    }
}
