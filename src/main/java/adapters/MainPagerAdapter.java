/*
 * Supplies a ViewPager with pages from a list of fragments, collecting every add, attach and
 * detach the pager asks for into one shared transaction. instantiateItem and destroyItem open that
 * transaction lazily, and finishUpdate commits it and runs it at once, so each round of pager
 * calls must end with finishUpdate before the pages have views. setPrimaryItem records the page on
 * show in currentFragment, which instantiateItem reads to keep every other newly built page hidden
 * from the menu.
 */
package adapters;

import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Shows the added fragments as the pages of a ViewPager, the way FragmentPagerAdapter does: each
 * page is added to the pager's container id, detached when it leaves and attached again when it
 * comes back. Only the current page shows its menu items.
 */
public class MainPagerAdapter extends PagerAdapter {
    private final android.app.FragmentManager fragmentManager;
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Pending changes for the current round of pager calls; null whenever nothing is waiting to be
     * committed.
     */
    private FragmentTransaction transaction;
    private Fragment currentFragment;

    public MainPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager.getPlatformFragmentManager();
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = fragments.get(position);
        // A fragment detached by destroyItem is still added, so it returns through attach and
        // keeps its state rather than being added a second time.
        if (fragment.isAdded()) {
            transaction.attach(fragment);
        } else {
            transaction.add(container.getId(), fragment);
        }
        if (fragment != currentFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            currentFragment = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            // Runs the committed transaction now, so the page views exist before the pager calls
            // isViewFromObject.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
