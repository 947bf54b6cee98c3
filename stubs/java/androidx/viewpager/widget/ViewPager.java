// Stand-in for androidx's ViewPager: support-v4's ViewPager, with the R8 names the app calls.
package androidx.viewpager.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // setAdapter
    public void A(PagerAdapter adapter) {
        setAdapter(adapter);
    }

    // setCurrentItem
    public void C(int item) {
        setCurrentItem(item);
    }

    // setOffscreenPageLimit(2); R8 dropped the constant
    public void F() {
        setOffscreenPageLimit(2);
    }

    // addOnPageChangeListener; support-v4 r7 keeps a single listener
    public void c(final h_2 listener) {
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.s(positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.x(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.v(state);
            }
        });
    }

    // OnPageChangeListener as R8 left it: s = onPageScrolled (without the position),
    // v = onPageScrollStateChanged, x = onPageSelected.
    public interface h_2 {
        void s(float positionOffset, int positionOffsetPixels);

        void v(int state);

        void x(int position);
    }
}
