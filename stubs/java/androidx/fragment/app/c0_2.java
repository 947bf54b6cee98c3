// Stand-in for androidx's FragmentTransaction (R8 name c0_2): hands on to the platform's
// android.app.FragmentTransaction.
package androidx.fragment.app;

public final class c0_2 {
    private final android.app.FragmentTransaction transaction;

    c0_2(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    // add
    public c0_2 c(int containerViewId, Fragment fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    // commit
    public int e() {
        return transaction.commit();
    }
}
