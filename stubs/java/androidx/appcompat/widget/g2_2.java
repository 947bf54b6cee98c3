// Stand-in for an R8-renamed AppCompat class (likely VectorEnabledTintResources). b() switched on
// vector drawables from resources, which the platform draws by itself, so there is nothing to do.
package androidx.appcompat.widget;

public final class g2_2 {

    public static void b() {
    }
}
