// Stand-in for Google Mobile Ads' AdSize (R8 name m2.d_2); n is BANNER.
package m2;

public final class d_2 {
    public static final d_2 n = new d_2();

    private d_2() {
    }
}
