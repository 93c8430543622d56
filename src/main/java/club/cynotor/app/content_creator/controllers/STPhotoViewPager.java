/*
 * Lets the caller turn swipe paging off, in which case the pager neither takes touches from its
 * pages nor handles them itself.
 */
package club.cynotor.app.content_creator.controllers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by swipe can be switched off, e.g. while a photo is being adjusted.
 */
public class STPhotoViewPager extends ViewPager {

    private boolean canScrollable = true;

    public STPhotoViewPager(Context context) {
        super(context);
    }

    public STPhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScrollable(boolean canScrollable) {
        this.canScrollable = canScrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With paging off, returning false leaves every touch to the child pages, so gestures
        // inside a photo still work.
        return canScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false when paging is off also keeps a touch that reaches the pager from moving
        // it.
        return canScrollable && super.onTouchEvent(ev);
    }
}
