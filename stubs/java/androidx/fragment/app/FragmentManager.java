// Stand-in for androidx's FragmentManager: hands on to the platform's android.app.FragmentManager.
package androidx.fragment.app;

public final class FragmentManager {
    private final android.app.FragmentManager fragmentManager;

    FragmentManager(android.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    // beginTransaction
    public c0_2 g() {
        return new c0_2(fragmentManager.beginTransaction());
    }

    // The platform manager itself, for adapters.MainPagerAdapter's page transactions.
    public android.app.FragmentManager getPlatformFragmentManager() {
        return fragmentManager;
    }
}
