// Stand-in for androidx's FragmentManager: hands on to the platform's android.app.FragmentManager.
package androidx.fragment.app;

public final class FragmentManager {
    private final android.app.FragmentManager fragmentManager;

    FragmentManager(android.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fragmentManager.beginTransaction());
    }

    // The platform manager itself, for adapters.MainPagerAdapter's page transactions.
    public android.app.FragmentManager getPlatformFragmentManager() {
        return fragmentManager;
    }
}
