// Stand-in for androidx's ListFragment: a Fragment whose own layout holds the ListView
// @android:id/list.
package androidx.fragment.app;

import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {

    public ListView getListView() {
        return (ListView) getView().findViewById(android.R.id.list);
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }
}
