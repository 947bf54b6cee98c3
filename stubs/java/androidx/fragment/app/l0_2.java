// Stand-in for androidx's ListFragment (R8 name l0_2): a Fragment whose own layout holds the
// ListView @android:id/list.
package androidx.fragment.app;

import android.widget.ListAdapter;
import android.widget.ListView;

public class l0_2 extends Fragment {

    // getListView
    public ListView N0() {
        return (ListView) getView().findViewById(android.R.id.list);
    }

    // setListAdapter
    public void O0(ListAdapter adapter) {
        N0().setAdapter(adapter);
    }
}
