// Stand-in for an R8-renamed AppCompat class (likely AppCompatDelegate) whose static field the
// app reads only to load the class; the platform needs no such set-up.
package androidx.appcompat.app;

public final class k_2 {
    public static int u;
}
