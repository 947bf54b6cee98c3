// Stand-in for androidx's FragmentTransaction: hands on to the platform's
// android.app.FragmentTransaction.
package androidx.fragment.app;

/**
 * Final and concrete, unlike androidx's abstract FragmentTransaction.
 */
public final class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
