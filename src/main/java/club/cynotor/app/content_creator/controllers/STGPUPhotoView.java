/*
 * Image view that takes over touch handling to tell taps, long presses and drags apart, reporting
 * them through PhotoViewClickListener. Each press posts a 300 ms runnable, and pressCount,
 * released and dragging decide in that runnable whether the press became a long press. ACTION_MOVE
 * sets the tap-move and drag flags by distance from the down point. ACTION_UP ends any long press
 * and reports a click if the finger stayed within 5 px. The view also remembers the last bitmap
 * set on it, so it can be returned or recycled.
 */
package club.cynotor.app.content_creator.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import club.cynotor.app.core.ui.widget.imageview.RoundImageView;

public class STGPUPhotoView extends RoundImageView {

    /**
     * 尚未处理的按下次数
     */
    private int pressCount = 0;

    /**
     * Indicator of "Fired" long press click.
     */
    private boolean longPressFired = false;

    /**
     * Indicator of "Active" long press click.
     */
    private boolean longPressActive = false;

    /**
     * Indicator of the touch having been released.
     */
    private boolean released = false;

    /**
     * Indicator of dragging.
     */
    private boolean dragging = false;

    /**
     * Set by setImageBitmap and cleared only by recycleBitmap; getBmp returns it.
     */
    private Bitmap bitmap;

    /**
     * 按下后是否移动超过点击阈值
     */
    private boolean tapMoved = false;

    /**
     * PhotoClick on touching down point.
     */
    private int downX;
    private int downY;

    /**
     * 按下时的精确坐标
     */
    private float downRawX;
    private float downRawY;

    /**
     * 是否处理触摸事件
     */
    private boolean touchEnabled = true;

    /**
     * 长按等
     */
    private Runnable longPressRunnable;
    private PhotoViewClickListener clickListener;

    public STGPUPhotoView(Context context) {
        this(context, null);
    }

    public STGPUPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLongPress();
    }

    /**
     * 长按事件的初始化
     * 触发长按事件的各个阶段及相互方法的交互
     */
    private void initLongPress() {
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                // Every press posts one runnable and none is removed, so the counter lets only the
                // newest press fire. Two quick taps raise it to 2; the first runnable drops it to
                // 1 and does nothing, and the second drops it to 0.
                pressCount--;
                // released and dragging are reset on each down, so the long press fires only if
                // the latest finger is still down after 300 ms and has not moved more than 10 px.
                if (pressCount <= 0 && !released && !dragging) {
                    performLongClick();
                    longPressFired = true;
                    longPressActive = true;
                    if (clickListener != null) {
                        clickListener.onLongPress();
                    }
                }
            }
        };
    }

    /**
     * 回收bitmap
     */
    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            // Clearing the field after recycle makes repeat calls do nothing.
            bitmap = null;
        }
    }

    /**
     * 拖拽事件的触发关联到各个拖拽中对应的状态
     *
     * @param ev motionEvent
     * @return 是否处理事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Returning false without calling super means a disabled view neither handles the gesture
        // nor passes it on.
        if (!touchEnabled) {
            return false;
        }

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getX();
                downRawY = ev.getY();
                downX = x;
                downY = y;
                pressCount += 1;
                longPressFired = false;
                released = false;
                dragging = false;
                tapMoved = false;
                postDelayed(longPressRunnable, 300);
                break;
            case MotionEvent.ACTION_MOVE:
                float moveRawX = ev.getX();
                float moveRawY = ev.getY();

                // Two thresholds apply: more than 5 px from the exact down point cancels the tap,
                // and more than 10 px on truncated coordinates starts a drag. A 7 px move
                // therefore suppresses onPhotoClick but neither starts a drag nor ends a long
                // press.
                if (Math.abs(downRawX - moveRawX) > 5 || Math.abs(downRawY - moveRawY) > 5) {
                    tapMoved = true;
                }
                if (!dragging) {
                    if (Math.abs(downX - x) > 10 || Math.abs(downY - y) > 10) {
                        dragging = true;
                        longPressFired = false;

                        // Drag event callback while dragging.
                        if (longPressActive && clickListener != null) {
                            longPressActive = false;
                            clickListener.onLongPressEnd();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                released = true;
                if (longPressFired && clickListener != null) {
                    clickListener.onLongPressEnd();
                }
                longPressFired = false;
                longPressActive = false;

                // A long press that stays within 5 px also ends with onPhotoClick at the down
                // coordinates.
                if (!tapMoved && clickListener != null) {
                    clickListener.onPhotoClick(downX, downY);
                }
                break;
            default:
                break;
        }

        // Consuming every event keeps the following MOVE and UP events coming to this view; super
        // is never called, so the base view's own touch handling does not run.
        return true;
    }

    /**
     * 获取bitmap
     *
     * @return bmp
     */
    public Bitmap getBmp() {
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && bitmap.isRecycled()) {
        }

        super.onDraw(canvas);
    }

    /**
     * 触摸功能是否可用
     *
     * @param enabled 是否可用
     */
    public void setDispatchTouchEnable(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Stored after super, so getBmp and recycleBitmap see the bitmap now shown.
        bitmap = bm;
    }

    /**
     * 设置点击后关联事件
     *
     * @param listener 点击后触发的监听器
     */
    public void setOnPhotoViewClickListener(PhotoViewClickListener listener) {
        this.clickListener = listener;
    }

    public interface PhotoViewClickListener {
        void onLongPress();

        void onPhotoClick(int x, int y);

        void onLongPressEnd();
    }

}
