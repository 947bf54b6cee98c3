// Stand-in for androidx.lifecycle's ProcessLifecycleInitializer. Nothing in the app observes the
// process lifecycle, so it builds no lifecycle owner; the initializer itself is its result.
package androidx.lifecycle;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import androidx.startup.Initializer;

public final class ProcessLifecycleInitializer implements Initializer<ProcessLifecycleInitializer> {

    @Override
    public ProcessLifecycleInitializer create(Context context) {
        return this;
    }

    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }
}
