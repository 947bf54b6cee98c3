// Stand-in for androidx.tracing's Trace (R8 name v0.a_2): hands on to the platform's Trace.
package v0;

import android.os.Trace;

public final class a_2 {

    // isEnabled
    public static boolean a() {
        return Trace.isEnabled();
    }
}
