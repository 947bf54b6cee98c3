// Stand-in for androidx's SearchView: the platform's android.widget.SearchView, with the R8 names
// the app calls.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // setIconifiedByDefault
    public void F(boolean iconified) {
        setIconifiedByDefault(iconified);
    }

    // setOnQueryTextListener
    public void G(final l_2 listener) {
        setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listener.b();
                // Not handled, so the view hides the keyboard.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                listener.a(newText);
                return true;
            }
        });
    }

    // setIconified
    public void I(boolean iconified) {
        setIconified(iconified);
    }

    // OnQueryTextListener as R8 left it: a = onQueryTextChange, b = onQueryTextSubmit.
    public interface l_2 {
        void a(String newText);

        void b();
    }
}
