package intents;

import android.content.Intent;

/**
 * Builds the one-extra intents that the screens broadcast to the service and the dial pad.
 */
public final class IntentBuilder {
    private IntentBuilder() {
    }

    public static Intent create(String action, String extraKey, String extraValue) {
        return new Intent(action).putExtra(extraKey, extraValue);
    }
}
