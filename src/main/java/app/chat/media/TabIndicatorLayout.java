/*
 * Horizontal tab strip container that paints a bar under the selected tab and a line along its
 * bottom edge. selectedIndex and positionOffset give the position. onDraw places the bar under the
 * selected child and slides it toward the next child as positionOffset grows from 0 to 1. Both
 * paint heights are fixed in the constructor from the screen density.
 */
package app.chat.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvino.nirvana.apputils.SlidingTabLayout;

/**
 * Custom TabIndicatorLayout to support styling of the line below tabs.
 */
public class TabIndicatorLayout extends LinearLayout {
	public SlidingTabLayout.TabColorizer listener;
	
    public final int indicatorHeight;
    public final int underlineHeight;

    public final Paint underlinePaint;
    public final Paint indicatorPaint;
    
    public final NoOpTabListener defaultListener;
    
    public final int dividerColor;

    /**
     * Read only in onDraw, so changes show on the next draw pass. Whenever there are children,
     * selectedIndex must be a valid child index, because the child it returns is used without a
     * null check.
     */
    public int selectedIndex;
    public float positionOffset;

    public TabIndicatorLayout(Context context) {
        super(context, null);
        // LinearLayout skips onDraw by default; this turns drawing back on.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        // Divider color is the theme foreground color at ~15% alpha
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForeground = outValue.data;
        // Keeps only the red, green and blue of the resolved foreground and replaces its alpha.
        dividerColor = Color.argb(38, Color.red(themeForeground), Color.green(themeForeground),
                Color.blue(themeForeground));
        
        defaultListener = new NoOpTabListener();

        // Zero times the density is 0, so the bottom line covers no pixels.
        underlineHeight = (int) (0 * density);
        underlinePaint = new Paint();
        underlinePaint.setColor(dividerColor);

        // 3 dp in pixels, truncated by the cast. For example, density 3.0 gives 9 px, and density
        // 1.5 gives 4.5, which becomes 4.
        indicatorHeight = (int) (3 * density);
        indicatorPaint = new Paint();
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        SlidingTabLayout.TabColorizer listener = this.listener;

        if (childCount > 0) {
            final View selectedTitle = getChildAt(selectedIndex);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            // This is linear interpolation: left = offset*nextLeft + (1-offset)*left, and the same
            // for right. For example, with offset 0.25, a selected tab spanning 0 to 100 and a
            // next tab spanning 100 to 200, the bar spans 25 to 125. The last tab has no next
            // child, so it gets no blend.
            if (positionOffset > 0f && selectedIndex < (getChildCount() - 1)) {
                final View nextTitle = getChildAt(selectedIndex + 1);
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            // The indicator as set here draws nothing visible.
            indicatorPaint.setColor(Color.TRANSPARENT);
            // The bar fills the bottom indicatorHeight pixels between the computed left and right.
            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - underlineHeight, getWidth(), height, underlinePaint);
    }

    /**
     * A TabListener that provides no-ops for all methods.
     */
    public static class NoOpTabListener implements SlidingTabLayout.TabColorizer {
    }
}
