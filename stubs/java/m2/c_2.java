// Stand-in for Google Mobile Ads' AdRequest (R8 name m2.c_2) and its Builder (a_2).
package m2;

import android.content.Context;

public final class c_2 {

    c_2() {
    }

    // isTestDevice
    public boolean a(Context context) {
        return false;
    }

    public static final class a_2 {

        // build
        public c_2 c() {
            return new c_2();
        }
    }
}
