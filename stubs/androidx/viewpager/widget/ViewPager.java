// Stand-in for androidx's ViewPager, which is served only as an AAR: a pager that keeps the
// adapter's pages within the offscreen limit of the current one and shows the current page. A page
// change happens at once, with no scrolling, and is reported as a settled one.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

public class ViewPager extends FrameLayout {
    public static final int SCROLL_STATE_IDLE = 0;

    private PagerAdapter adapter;
    private final HashMap<Integer, Object> items = new HashMap<>();
    private int currentItem;
    private int offscreenPageLimit = 1;
    private OnPageChangeListener listener;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        currentItem = 0;
        populate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(limit, 1);
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null) return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == currentItem) return;
        currentItem = item;
        populate();
        if (listener != null) {
            listener.onPageSelected(item);
            listener.onPageScrolled(item, 0f, 0);
            listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
        }
    }

    private void populate() {
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            boolean kept = Math.abs(i - currentItem) <= offscreenPageLimit;
            if (kept && !items.containsKey(i)) {
                items.put(i, adapter.instantiateItem(this, i));
            } else if (!kept && items.containsKey(i)) {
                adapter.destroyItem(this, i, items.remove(i));
            }
        }
        for (int c = 0; c < getChildCount(); c++) {
            View child = getChildAt(c);
            child.setVisibility(adapter.isViewFromObject(child, items.get(currentItem)) ? VISIBLE : INVISIBLE);
        }
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    }
}
