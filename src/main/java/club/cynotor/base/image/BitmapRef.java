/*
 * Wraps a Bitmap with a manual reference count that starts at 1; retain adds a reference and
 * release drops one. When an owning Releaser is set, release hands the decision to it. Otherwise
 * only kCommon refs free their pixels, when the count reaches zero. recycle frees the pixels
 * immediately, whatever the count.
 */
package club.cynotor.base.image;

import android.graphics.Bitmap;

/**
 * 定义一个可以引用计数的Bitmap类
 *
 */
public class BitmapRef {
    Bitmap bitmap = null;
    int refCount = 1;
    CacheType type = CacheType.kCommon;
    private Releaser owner = null;

    interface Releaser {
        void onReleased(BitmapRef bitmapReference);
    }

    public BitmapRef(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public BitmapRef retain() {
        ++refCount;
        return this;
    }

    /**
     * Example without an owner: after one retain the count is 2, so two kCommon releases recycle
     * the bitmap. A kRes ref never recycles here and its count is not decremented.
     */
    public void release() {
        if (this.owner != null) {
            --refCount;
            this.owner.onReleased(this);
        } else {
            if (this.type == CacheType.kCommon) {
                --refCount;
                if (refCount == 0 && bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
        }
    }

    /**
     * Ignores both the type and the count, clearing the count to 0 and freeing the pixels now.
     */
    public void recycle() {
        refCount = 0;

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public enum CacheType {
        kRes,
        kCommon
    }
}
