// Stand-in for the dots indicator library (com.tbuonomo:dotsindicator): one dot per ViewPager page,
// the current page's dot highlighted.
package com.tbuonomo.viewpagerdotsindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class DotsIndicator extends LinearLayout {
    private static final int SELECTED_COLOR = Color.parseColor("#3F51B5");
    private static final int UNSELECTED_COLOR = Color.parseColor("#BDBDBD");

    private ViewPager viewPager;
    private PagerAdapter observedAdapter;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            highlight(position);
        }
    };

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshDots();
        }
    };

    public DotsIndicator(Context context) {
        super(context);
        init();
    }

    public DotsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DotsIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataObserver);
            observedAdapter = null;
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            observedAdapter = pager.getAdapter();
            if (observedAdapter != null) {
                observedAdapter.registerDataSetObserver(dataObserver);
            }
        }
        refreshDots();
    }

    private void refreshDots() {
        removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int size = dp(8);
        int margin = dp(4);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            dot.setLayoutParams(lp);
            final int page = i;
            dot.setOnClickListener(v -> {
                if (viewPager != null) viewPager.setCurrentItem(page, true);
            });
            addView(dot);
        }
        highlight(viewPager == null ? 0 : viewPager.getCurrentItem());
    }

    private void highlight(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == position ? SELECTED_COLOR : UNSELECTED_COLOR);
            getChildAt(i).setBackground(circle);
            getChildAt(i).setSelected(i == position);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
