// Stand-in for androidx's AppCompatDelegate. Vector drawables from resources are drawn by the
// platform itself, so switching them on has nothing to do.
package androidx.appcompat.app;

public final class AppCompatDelegate {

    private AppCompatDelegate() {
    }

    public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
    }
}
