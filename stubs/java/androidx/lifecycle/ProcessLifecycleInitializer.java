// Stand-in for androidx.lifecycle's ProcessLifecycleInitializer. Nothing in the app observes the
// process lifecycle, so it builds no lifecycle owner; the initializer itself is its result.
package androidx.lifecycle;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import t0.a_2;

public final class ProcessLifecycleInitializer implements a_2<ProcessLifecycleInitializer> {

    @Override
    public ProcessLifecycleInitializer b(Context context) {
        return this;
    }

    @Override
    public List<Class<? extends a_2<?>>> a() {
        return Collections.emptyList();
    }
}
