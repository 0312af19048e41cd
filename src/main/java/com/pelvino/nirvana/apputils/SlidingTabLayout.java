/*
 * A scrollable horizontal tab bar bound to a ViewPager. setViewPager clears the strip, installs a
 * PageChangeHandler on the pager and builds one tab per adapter page. Each tab is a vertical
 * LinearLayout holding an icon ImageView and a title TextView. Page scroll and selection events
 * move the indicator in the TabIndicatorLayout strip, scroll this view to keep the tab in sight,
 * forward to an optional outer listener and recolour the tabs. distributeEvenly, disabledTab and
 * contentDescriptions are read only while tabs are built, so they must be set before setViewPager.
 */
package com.pelvino.nirvana.apputils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.meeting.TabsFragment;
import app.chat.media.DensityUtils;
import app.chat.media.TabIndicatorLayout;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.Objects;

public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {

    }


    public int tabPadding;
    /**
     * Holds two entries per page: index 2i is the unselected icon and 2i+1 the selected one. It
     * must cover every page.
     */
    public int[] icons;
    public boolean distributeEvenly;
    /**
     * disabledTab is -1 when no tab is disabled.
     */
    public int selectedColor, unselectedColor, disabledTab;

    public SparseArray<String> contentDescriptions = new SparseArray<>();
    public ViewPager viewPager;
    /**
     * The strip is the scroll view's only child and holds one child per tab.
     */
    public final TabIndicatorLayout tabStrip;

    public ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        new Handler();

        // Colours are read through MainActivity.instance, so that activity must exist before this
        // view is inflated.
        this.selectedColor = MainActivity.instance.getResources().getColor(R.color.colorTabSelected);
        this.unselectedColor = MainActivity.instance.getResources().getColor(R.color.colorTabUnSelected);
        this.disabledTab = -1;

        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // Converts 24 dp to pixels. For example, density 2 gives 48.
        this.tabPadding = ((int) (24.0F * getResources().getDisplayMetrics().density));

        this.tabStrip = new TabIndicatorLayout(context);

        // With fill-viewport on, the strip is at least as wide as this view.
        addView(this.tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Relies on the structure built by createTabView: child 0 is the icon and child 1 the title.
     * The text appearance is reapplied on each call, then the typeface is reset to the default.
     */
    private void setItemSelected(int pos) {

        for (int i = 0; i < this.tabStrip.getChildCount(); i++) {
            LinearLayout logoParent = (LinearLayout) tabStrip.getChildAt(i);
            boolean selected = pos == i;
            if (icons != null) {
                ImageView logo = (ImageView) logoParent.getChildAt(0);
                int icon = selected ? icons[i * 2 + 1] : icons[i * 2];
                logo.setImageResource(icon);
            }
            TextView tv = (TextView) logoParent.getChildAt(1);
            tv.setTextColor(selected ? selectedColor : unselectedColor);
            tv.setTextAppearance(getContext(), R.style.FontSmall);
            tv.setTypeface(Typeface.DEFAULT);

        }

    }

    public final LinearLayout createTabView(final Context context, final int position, String defaultTabText) {
        // Basic tab item
        LinearLayout logoWrapper = new LinearLayout(context);
        // Tab height is 60 dp when DensityUtils.isDebug is set, and matches the parent otherwise.
        logoWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.isDebug ? DensityUtils.dpToPx(60) : LinearLayout.LayoutParams.MATCH_PARENT));
        logoWrapper.setOrientation(LinearLayout.VERTICAL);
        logoWrapper.setGravity(Gravity.CENTER);

        ImageView logo = new ImageView(context);
        int size = DensityUtils.dpToPx(30);
        logo.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        logoWrapper.addView(logo);

        if (icons != null) {
            logo.setVisibility(View.VISIBLE);
            logo.setScaleType(ImageView.ScaleType.FIT_XY);
            logo.setImageResource(icons[position * 2]);
        } else {
            logo.setVisibility(View.GONE);
        }


        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);

        textView.setText(defaultTabText);
        // Without icons the title gets 10 dp above and below instead. The params object is already
        // attached, so the margins apply.
        if (icons == null) {
            int margin = DensityUtils.dpToPx(10);
            params.setMargins(0, margin, 0, margin);
        }
        logoWrapper.addView(textView);
        return logoWrapper;
    }


    public class PageChangeHandler implements ViewPager.OnPageChangeListener {
        public int scrollState;

        public PageChangeHandler() {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = SlidingTabLayout.this.tabStrip.getChildCount();
            // Positions outside the built tabs are ignored, which also covers events that arrive
            // before tabs exist.
            if (tabStripChildCount == 0 || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }
            TabIndicatorLayout tabStrip = SlidingTabLayout.this.tabStrip;
            tabStrip.selectedIndex = position;
            tabStrip.positionOffset = positionOffset;
            tabStrip.invalidate();
            View child = SlidingTabLayout.this.tabStrip.getChildAt(position);
            // Converts the fractional page offset into pixels. For example, position 1, offset 0.5
            // and a child width of 200 scroll to tab 1 plus 100 px.
            int scrollXOffset = child != null ? (int) (positionOffset * child.getWidth()) : 0;
            SlidingTabLayout.this.scrollToTab(position, scrollXOffset);
            ViewPager.OnPageChangeListener listener = SlidingTabLayout.this.pageChangeListener;
            if (listener != null) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            this.scrollState = state;
            ViewPager.OnPageChangeListener listener = SlidingTabLayout.this.pageChangeListener;
            if (listener != null) {
                listener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Jumps the indicator only when the pager is idle, since during a drag or settle
            // onPageScrolled already moves it.
            if (this.scrollState == 0) {
                TabIndicatorLayout indicator = SlidingTabLayout.this.tabStrip;
                indicator.selectedIndex = position;
                indicator.positionOffset = 0.0F;
                indicator.invalidate();
                SlidingTabLayout.this.scrollToTab(position, 0);
            }
            for (int index = 0; index < SlidingTabLayout.this.tabStrip.getChildCount(); index++) {
                View view = SlidingTabLayout.this.tabStrip.getChildAt(index);
                view.setSelected(position == index);
            }
            ViewPager.OnPageChangeListener listener = SlidingTabLayout.this.pageChangeListener;
            if (listener != null) {
                listener.onPageSelected(position);
            }
            SlidingTabLayout.selectItem(SlidingTabLayout.this, position);
        }

    }

    /**
     * Callers pass true. With false, no tab view is built and the method throws
     * NullPointerException on the first page.
     */
    public final void populateTabs(boolean isSelected) {
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            LinearLayout layout = null;
            if (isSelected) {
                layout = createTabView(getContext(), i, pagerAdapter.getPageTitle(i) + "");
            }

            // Zero width with weight 1 splits the strip width equally between tabs.
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            if (!isSelected) {
                // without a tab view there is nothing to populate
                pagerAdapter.getPageTitle(i);
                throw new NullPointerException();
            } else if (i != disabledTab) {
                layout.setOnClickListener(new SlidingTabLayout.TabClickListener(i, pagerAdapter.getPageTitle(i) + ""));
                layout.setOnLongClickListener(new SlidingTabLayout.TabClickListener(i, pagerAdapter.getPageTitle(i) + ""));
            }
            String desc = contentDescriptions.get(i, null);
            if (desc != null) {
                layout.setContentDescription(desc);
            }
            tabStrip.addView(layout);
            // The pager's current page starts out selected and coloured.
            if (i == viewPager.getCurrentItem()) {
                layout.setSelected(true);
                setItemSelected(i);
            }


        }
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.listener = colorizer;
        tabStrip.invalidate();
    }


    /**
     * A click asks TabsFragment to switch page and recolours the tabs at once. A long click
     * returns false, so it is not consumed.
     */
    public class TabClickListener
            implements View.OnClickListener, View.OnLongClickListener {
        public int position;

        @Override
        public void onClick(View v) {
            TabsFragment.instance.selectTab(position);
            selectItem(SlidingTabLayout.this, position);
        }

        @Override
        public boolean onLongClick(View v) {

            return false;
        }

        public TabClickListener(int pos, final String key) {
            position = pos;

        }
    }

    /**
     * Clears any custom colorizer so the strip falls back to its defaultListener. Throws
     * NullPointerException if the strip has none.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.listener = null;
        Objects.requireNonNull(tabStrip.defaultListener);
        tabStrip.invalidate();
    }

    public static void selectItem(SlidingTabLayout tabLayout, int pos) {
        tabLayout.setItemSelected(pos);
    }


    /**
     * Scrolls so the tab's left edge, moved by the offset, sits one tabPadding from the edge,
     * except for the first tab at rest. For example, a tab at left 400 with offset 50 and padding
     * 48 scrolls to 402. HorizontalScrollView clamps the value to its range.
     */
    public final void scrollToTab(int tabIndex, int positionOffset) {
        int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0) {
            return;
        }
        if (tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= tabPadding;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-aligns to the current page once attached, when child positions can be known.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    public void setDisableTab(int value) {
        this.disabledTab = value;
    }

    public void setDistributeEvenly(boolean value) {
        this.distributeEvenly = value;
    }

    public void setIcons(int[] icons) {
        this.icons = icons;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing the strip first keeps repeated calls from duplicating tabs.
        // setOnPageChangeListener replaces any listener already on the pager, and the outer
        // listener still receives events through pageChangeListener.
        this.tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new PageChangeHandler());
            populateTabs(true);
        }
    }
}
