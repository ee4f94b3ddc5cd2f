// Stand-in for androidx's PagerAdapter, which is served only as an AAR: the members the gallery
// overrides, which ViewPager below calls.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    public abstract int getCount();

    /** Adds the page at position to the container and returns the object that stands for it. */
    public Object instantiateItem(View container, int position) {
        throw new UnsupportedOperationException("instantiateItem is not overridden");
    }

    /** Removes the page that object stands for from the container. */
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem is not overridden");
    }

    public abstract boolean isViewFromObject(View view, Object object);
}
