package adapters;

import android.content.Context;
import android.widget.CursorAdapter;

/**
 * A CursorAdapter that starts without a cursor; its rows arrive through changeCursor when a loader
 * delivers them. Subclasses write newView and bindView.
 */
public abstract class BaseCursorAdapter extends CursorAdapter {

    public BaseCursorAdapter(Context context, boolean autoRequery) {
        super(context, null, autoRequery);
    }
}
