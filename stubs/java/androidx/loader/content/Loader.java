// Stand-in for androidx's Loader: a platform AsyncTaskLoader. A subclass writes
// loadInBackground(); starting delivers the kept result or forces a load.
package androidx.loader.content;

import android.content.AsyncTaskLoader;
import android.content.Context;

public abstract class Loader<D> extends AsyncTaskLoader<D> {
    private D result;

    public Loader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        cancelLoad();
        result = null;
    }
}
