// Stand-in for androidx.tracing's Trace: hands on to the platform's Trace.
package androidx.tracing;

public final class Trace {

    private Trace() {
    }

    public static boolean isEnabled() {
        return android.os.Trace.isEnabled();
    }
}
