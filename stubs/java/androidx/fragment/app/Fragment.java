// Stand-in for androidx's Fragment: a platform android.app.Fragment, whose callbacks and helpers
// the app uses as they are.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
