// Stand-in for androidx.startup's Initializer (R8 name t0.a_2): b = create, a = dependencies.
package t0;

import android.content.Context;

import java.util.List;

public interface a_2<T> {
    T b(Context context);

    List<Class<? extends a_2<?>>> a();
}
