// Stand-in for androidx's LoaderManager: hands on to the platform's android.app.LoaderManager of
// the owning Activity or Fragment.
package androidx.loader.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import androidx.loader.content.Loader;

public final class LoaderManager {
    private final android.app.LoaderManager loaderManager;

    private LoaderManager(android.app.LoaderManager loaderManager) {
        this.loaderManager = loaderManager;
    }

    // The owner is an Activity or a Fragment.
    public static LoaderManager getInstance(Object owner) {
        // Anything that is not a platform Fragment is cast to Activity, so other owners throw
        // ClassCastException; androidx's getInstance takes a LifecycleOwner and
        // ViewModelStoreOwner.
        if (owner instanceof Fragment) {
            return new LoaderManager(((Fragment) owner).getLoaderManager());
        }
        return new LoaderManager(((Activity) owner).getLoaderManager());
    }

    public void destroyLoader(int id) {
        loaderManager.destroyLoader(id);
    }

    /**
     * Returns nothing, unlike androidx's initLoader, which returns the Loader.
     */
    public <D> void initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        loaderManager.initLoader(id, args, new PlatformCallbacks<>(callbacks));
    }

    public <D> void restartLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        loaderManager.restartLoader(id, args, new PlatformCallbacks<>(callbacks));
    }

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    // Passes the platform's callbacks on to the app's.
    private static final class PlatformCallbacks<D> implements android.app.LoaderManager.LoaderCallbacks<D> {
        private final LoaderCallbacks<D> callbacks;

        PlatformCallbacks(LoaderCallbacks<D> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
            return callbacks.onCreateLoader(id, args);
        }

        @Override
        public void onLoadFinished(android.content.Loader<D> loader, D data) {
            callbacks.onLoadFinished((Loader<D>) loader, data);
        }

        @Override
        public void onLoaderReset(android.content.Loader<D> loader) {
            callbacks.onLoaderReset((Loader<D>) loader);
        }
    }
}
