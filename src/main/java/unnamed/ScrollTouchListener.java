package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Touches on the bracket's horizontal scroll view, which sits inside the ViewPager2: while a
 * finger is down the parents may not take the touch, so a horizontal drag scrolls the bracket
 * instead of turning the page. kind 1 is the only caller.
 */
public final class ScrollTouchListener implements View.OnTouchListener {
    public final int kind;
    public final HorizontalScrollView scrollView;

    public ScrollTouchListener(int kind, HorizontalScrollView scrollView) {
        this.kind = kind;
        this.scrollView = scrollView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // finger down or dragging: the pager must not intercept
                this.scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // gesture over: the pager may intercept again
                this.scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        // Not consumed: the scroll view still scrolls on the same events.
        return false;
    }
}
