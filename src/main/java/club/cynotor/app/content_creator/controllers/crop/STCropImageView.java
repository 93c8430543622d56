/*
 * Shows an image behind a focus rectangle that marks the crop area, dims everything outside it and
 * draws a thirds grid inside it. Touch gestures change one shared imageMatrix: one finger pans,
 * two fingers zoom about their midpoint, and the rotate path snaps to quarter turns. Each gesture
 * step restarts from savedMatrix and then pulls the image edges back onto the focus rectangle;
 * zoom and rotation also clamp the scale first. After each change the matrix entries are copied
 * into the scale, skew and trans fields and sent to a CropConfigsListener, and setCropValues with
 * setCropConfig push stored values back for re-editing. The focus rectangle and the first matrix
 * are laid out only after onSizeChanged has supplied the view size.
 */
package club.cynotor.app.content_creator.controllers.crop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import club.cynotor.app.content_creator.R;
import club.cynotor.base.log.DebugLog;
import club.cynotor.base.util.ScreenUtils;

/**
 * STCropImageView有一个裁剪区域focusRect，焦点框以外为屏蔽区。
 * <p>
 * 图片初始化时会做缩放和平移变换，使图片居于中心点，之后可以通过平移、缩放和旋转重新定位，
 * 图片不会越出焦点框。
 */
public class STCropImageView extends AppCompatImageView {

    /**
     * The intrinsic drawable size. The rotated pair holds the same values, swapped when the
     * quarter-turn count is odd, and the scale limits are computed from the rotated pair.
     */
    private int imageWidth, imageHeight;
    private int rotatedImageWidth, rotatedImageHeight;
    private int maskColor = 0x00f2f4f5;                     // 屏蔽区颜色
    private int borderColor = 0x00ffffff;                   // 焦点框边框颜色
    private int borderWidth = 1;                            // 焦点框边框宽度（其实看到的白色边框一部分是border，一部分是焦点框四周阴影的宽度）
    private int focusWidth = 500;                           // 焦点框的宽度
    private int focusHeight = 500;                          // 焦点框的高度
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // 绘制画笔
    private Path maskPath = new Path();                     // 边框的路径，屏蔽区为其以外的区域
    private RectF focusRect = new RectF();                  // 焦点框的矩形
    private RectF borderRect = new RectF();                 // 边框的矩形
    private Matrix imageMatrix = new Matrix();              // 画布上，图片的变换矩阵
    private Matrix savedMatrix = new Matrix();              // 保存原始的矩阵变换信息
    private PointF startPoint = new PointF();               // 图片开始变换的坐标
    private PointF endPoint = new PointF();                 // 图片变换结束的坐标
    private PointF midPoint = new PointF();                 // 图片缩放的中心点
    private PointF sparePoint = new PointF();               // 备用坐标点
    private int touchMode = 0;                              // 标记触摸事件类型 0:无操作事件  1:移动  2:缩放  3:旋转  4:预旋转
    private long timestamp = 0;
    private double rotationAngle = 0;                       // 双指旋转的角度
    /**
     * The finger spacing at the second touch-down; zoomImage divides the current spacing by it.
     */
    private float baseDistance = 1f;                        // 两指触摸事件中手指之间的距离
    /**
     * Mirrors the imageMatrix slots. notifyCropConfigs refreshes them from the matrix only when a
     * listener is set, and applyMatrixValues writes them back into the matrix.
     */
    private float scale;                                    // 整体的缩放比例
    private float skewX, skewY;
    private float transX, transY;
    /**
     * rotateByDegrees can push this below 0 or above 3; swapRotatedSize reads only its parity.
     */
    private int rotateDegreeLevel = 0;                      // 图片旋转的角度（以90度为单位）
    private float maxScale = 4;                             // 图片的最大缩放倍数
    private boolean hasInit = false;                        // 是否调用过初始化方法
    /**
     * Lets initImageInfo lay out the focus box and matrix once; it is cleared after that and set
     * again by setCropConfig when the focus size changes.
     */
    private boolean reInit = true;                          // 焦点框有变化时调用初始化方法
    /**
     * Set by setCropConfig. It decides whether stored matrix values or a fresh centred layout are
     * shown, and whether setCropValues infers the rotation.
     */
    private boolean isReedit = false;
    private boolean hasSetCropConfig = false;               // 是否调用过cropConfig
    private CropConfigsListener cropConfigsListener;        // 剪裁配置监听者

    public STCropImageView(Context context) {
        this(context, null);
    }

    public STCropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The defaults are converted from dp before the XML attributes are read, so the attributes
     * override them; at density 3 the 500 dp default becomes 1500 px.
     */
    public STCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // convert size unit to pixels
        focusWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, focusWidth,
                getResources().getDisplayMetrics());
        focusHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, focusHeight,
                getResources().getDisplayMetrics());
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth,
                getResources().getDisplayMetrics());
        // read attributes from xml
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.STCropImageView);
        maskColor = ta.getColor(R.styleable.STCropImageView_maskColor, maskColor);
        borderColor = ta.getColor(R.styleable.STCropImageView_borderColor, borderColor);
        borderWidth = ta.getDimensionPixelSize(R.styleable.STCropImageView_borderWidth, borderWidth);
        focusWidth = ta.getDimensionPixelSize(R.styleable.STCropImageView_focusWidth, focusWidth);
        focusHeight = ta.getDimensionPixelSize(R.styleable.STCropImageView_focusHeight, focusHeight);
        ta.recycle();
        // The MATRIX scale type is needed so that setImageMatrix actually positions the drawable.
        setScaleType(ScaleType.MATRIX);
        // software layer for setShadowLayer() in onDraw
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 计算两个点之间的距离
     */
    private float distance(float x0, float y0, float x1, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 计算矩阵拟合的缩放比例
     * isMax 为true时取宽高中较大的比例，否则取较小的比例
     */
    private float calculateFitScale(int width, int height, int toWidth, int toHeight, boolean isMax) {

        // These are the ratios of target size to source size; isMax picks the one that covers the
        // target, otherwise the one that fits inside it. Fitting 1000x500 into 500x500 gives 0.5
        // and 1.0, so cover is 1.0 and fit is 0.5.
        float xScale = (float) toWidth / width;
        float yScale = (float) toHeight / height;

        if (isMax) {
            return xScale > yScale ? xScale : yScale;
        } else {
            return xScale < yScale ? xScale : yScale;
        }
    }

    /**
     * Returns the distance between two points
     */
    private float pointDistance(PointF p1, PointF p2) {
        return distance(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * 单指移动事件
     */
    private void moveImage(MotionEvent event) {
        // reset all matrix settings
        imageMatrix.set(savedMatrix);
        // translates to the point
        float normalX = event.getX() - startPoint.x;
        float normalY = event.getY() - startPoint.y;
        // The matrix was reset to savedMatrix first, so this offset is the total drag since
        // touch-down, not an increment; moves therefore do not pile up.
        imageMatrix.postTranslate(normalX, normalY);
        // limit the position when translate
        constrainTranslation();
        // update imageView matrix
        updateImageMatrix();
        // callback for matrix changed
        notifyCropConfigs();
    }

    /**
     * 初始化图片基本信息
     */
    private void initImageInfo() {
        Drawable drawable = getDrawable();
        // Drawables without an intrinsic size report -1 and are skipped, leaving the previous
        // dimensions in place.
        if (drawable == null || drawable.getIntrinsicWidth() == -1 || drawable.getIntrinsicHeight() == -1) {
            return;
        }
        imageWidth = rotatedImageWidth = getDrawable().getIntrinsicWidth();
        imageHeight = rotatedImageHeight = getDrawable().getIntrinsicHeight();
        // Starts from the view's current matrix so that later edits build on what is displayed.
        imageMatrix = getImageMatrix();
        // Layout needs both a measured view (hasInit, set in onSizeChanged) and a pending request
        // (reInit). The flag is cleared first, so later image or size updates do not recentre the
        // image.
        if (hasInit && reInit) {
            reInit = false;
            // 初始化焦点区域框
            initFocusRect();
            // 初始化图片矩阵
            initImageMatrix();
        }
    }

    /**
     * 多指放大缩小动作
     */
    private void zoomImage(MotionEvent event) {
        // 两个点的距离
        float distance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        // Spacings of 10 px or less are ignored, so a tiny spacing cannot produce an extreme
        // ratio.
        if (distance > 10f) {
            imageMatrix.set(savedMatrix);
            // 计算缩放比例
            float scale = Math.min(distance / baseDistance, getMinScale());
            // The ratio is relative to savedMatrix and capped by getMinScale, the zoom still
            // allowed. With maxScale 4 and a current zoom of 2 the cap is 2, so spreading the
            // fingers to three times their starting spacing still gives 2.
            if (scale == 0.0f) {
                return; // 防止缩放的异常数值
            }
            // 以两手指的中心点作为支点缩放
            imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
            // 限制缩小的最小值
            limitScale();
            // 限制边界
            constrainTranslation();
            // 更新图片矩阵
            updateImageMatrix();
            notifyCropConfigs();
        }
    }

    /**
     * 初始化焦点区域框
     */
    private void initFocusRect() {
        // Centres the focus box with integer arithmetic: a 1080 px wide view and a 1000 px focus
        // width give left 40 and right 1040.
        focusRect.left = (getWidth() - focusWidth) / 2;
        focusRect.right = (getWidth() + focusWidth) / 2;
        focusRect.top = (getHeight() - focusHeight) / 2;
        focusRect.bottom = (getHeight() + focusHeight) / 2;
    }

    /**
     * 多指旋转
     */
    private void rotateImage(MotionEvent event) {
        // Moves finger 1's current offset from finger 0 onto the original finger-0 position, so
        // only a change in the pair's direction counts, not where the pair has moved.
        PointF newPoint = new PointF(
                event.getX(1) - event.getX(0) + startPoint.x,
                event.getY(1) - event.getY(0) + startPoint.y
        );
        double scale; // the rotate scale (how much the image will rotate)
        // 余弦定理，使用(endPoint + newPoint + startPoint)为三角形三个点，求旋转的角度
        double lengthA = distance(endPoint.x, endPoint.y, newPoint.x, newPoint.y);
        double lengthB = distance(startPoint.x, startPoint.y, newPoint.x, newPoint.y);
        double lengthC = distance(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        // Below 10 px the triangle is too small for a stable angle and the matrix stays as it is.
        // Otherwise the law of cosines gives the angle at startPoint between the original and the
        // current finger direction, from 0 to π.
        if (lengthB > 10.0) {
            double angleA = Math.acos((lengthB * lengthB + lengthC * lengthC - lengthA * lengthA) / (2 * lengthB * lengthC));
            scale = angleA;
            // 叉积的结果根据正负来判断顺逆时针
            if (((double) (startPoint.x - endPoint.x) * newPoint.y + (double) (endPoint.y - startPoint.y) * newPoint.x + (endPoint.x * startPoint.y - startPoint.x * endPoint.y)) > 0) {
                scale = Math.PI * 2 - scale;
            }
            rotationAngle = scale;
            imageMatrix.set(savedMatrix);
            // The angle is converted from radians to degrees and applied about the midpoint
            // recorded at touch-down.
            imageMatrix.postRotate((float) (scale * 180 / Math.PI), midPoint.x, midPoint.y);
            updateImageMatrix();
            notifyCropConfigs();
        }
    }

    /**
     * 图片在屏幕初始时居中
     */
    private void initImageMatrix() {
        // 焦点框的缩放比例
        float focusScale = calculateFitScale(imageWidth, imageHeight, focusWidth, focusHeight, true);
        // 最高缩放倍数为焦点框的4倍
        maxScale = focusScale * 4;
        // 图片的缩放比例
        scale = calculateFitScale(imageWidth, imageHeight, getWidth(), getHeight(), false);
        // 使图片在一个方向上铺满焦点区域
        if (!(scale > focusScale)) {
            // focusScale covers the focus box and scale fits the whole view; the larger one is
            // kept, so the image fits the view where possible but still covers the focus box.
            scale = focusScale;
        }

        // 以图片中点作为矩阵变换的支点
        imageMatrix.setScale(scale, scale, imageWidth / 2, imageHeight / 2);
        // A fresh layout has no rotation.
        rotateDegreeLevel = 0;
        float[] matrixValues = new float[9];
        // 图片要将中心对其控件中心
        imageMatrix.getValues(matrixValues);
        float left = matrixValues[2];// 左上点
        float top = matrixValues[5];
        float scaleX = matrixValues[0];
        float scaleY = matrixValues[4];
        // 求出控件中点与图片中点的差值，应用到图片矩阵
        transX = getWidth() * 1.0f / 2 - (left + scaleX * imageWidth / 2);
        transY = getHeight() * 1.0f / 2 - (top + scaleY * imageHeight / 2);
        // 将移动矩阵应用到缩放矩阵中
        imageMatrix.postTranslate(transX, transY);
        // 绑定imageView的矩阵
        updateImageMatrix();
        // In re-edit mode the listener is not told about this default layout, so the values stored
        // through setCropValues are kept.
        if (!isReedit) {
            // 通知配置监听者
            notifyCropConfigs();
        }
        DebugLog.debug("STCropImageView", "11111: scale = " + scale + ", skewX = " + skewX + ", skewY =" + skewY + ", transX = " + transX + ", transY = " + transY);
    }

    /**
     * Rebuilds imageMatrix from the mirror fields, with scale in both diagonal slots; this is the
     * same slot layout that CropHelper.applyTransform builds.
     */
    private void applyMatrixValues() {
        float[] values = {
                scale, skewX, transX,
                skewY, scale, transY,
                0, 0, 1
        };
        imageMatrix.setValues(values);
        updateImageMatrix();
        DebugLog.debug("STCropImageView", "22222: scale = " + scale + ", skewX = " + skewX + ", skewY =" + skewY + ", transX = " + transX + ", transY = " + transY);

    }

    /**
     * 绑定当前图片矩阵
     */
    private void updateImageMatrix() {
        // Every matrix change goes through here; the redraw is posted for the next animation
        // frame.
        setImageMatrix(imageMatrix);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * 图片旋转的逻辑
     */
    private void snapRotation() {
        // 计算旋转到哪个角度
        int rotateDegree = (int) Math.floor((rotationAngle + Math.PI / 4) / (Math.PI / 2));
        rotateDegree = rotateDegree == 4 ? 0 : rotateDegree;
        imageMatrix.set(savedMatrix);
        imageMatrix.postRotate(rotateDegree * 90, midPoint.x, midPoint.y);
        // The quarter-turn count and the rotated size are updated before limitScale, because
        // limitScale computes its bounds from the rotated size.
        rotateDegreeLevel += rotateDegree;
        swapRotatedSize();
        limitScale();
        constrainTranslation();
        updateImageMatrix();
        notifyCropConfigs();
    }

    /**
     * 发送配置信息通知
     */
    private void notifyCropConfigs() {
        // Without a listener nothing is copied, so the mirror fields keep their earlier values.
        if (cropConfigsListener == null) {
            return;
        }
        float[] values = new float[9];
        imageMatrix.getValues(values);
        scale = values[0];
        skewX = values[1];
        skewY = values[3];
        transX = values[2];
        transY = values[5];
        cropConfigsListener.onCropValuesChanged(scale, skewX, skewY, transX, transY);
        DebugLog.debug("STCropImageView", "22222: scale = " + scale + ", skewX = " + skewX + ", skewY =" + skewY + ", transX = " + transX + ", transY = " + transY);
    }

    /**
     * 矩阵变换完成后通知变换后的图片矩阵位置
     */
    private void notifyImageRectChanged() {
        if (cropConfigsListener == null || getDrawable() == null) {
            return;
        }
        // Maps the drawable's intrinsic bounds through the matrix to get its rectangle in view
        // coordinates.
        RectF rect = new RectF(0,
                0,
                getDrawable().getIntrinsicWidth(),
                getDrawable().getIntrinsicHeight());
        imageMatrix.mapRect(rect);
        cropConfigsListener.onImageRectChanged(focusRect, rect);
    }

    /**
     * 限制图片的缩放倍数，最小不小于焦点框（长宽其中一边和焦点框相同），最大不超过maxScale
     */
    private void limitScale() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        float scale;
        float scale2;
        // Adding the magnitudes of the scale and skew slots gives the zoom under any quarter-turn
        // rotation, because one of the two is zero: a 90° turn at zoom 2 stores 0 and -2.
        scale = Math.abs(values[Matrix.MSCALE_X]); // 水平缩放因子
        scale2 = Math.abs(values[Matrix.MSKEW_X]); // 水平夹斜因子
        // 当前图片整体的缩放比例
        scale = scale + scale2;
        // 图片最小的缩放
        float minScale = calculateFitScale(rotatedImageWidth, rotatedImageHeight, focusWidth, focusHeight, true);
        maxScale = minScale * 4;
        if (scale < minScale) {
            // Post-scaling by this ratio brings the zoom exactly to the bound: a zoom of 0.5
            // against a minScale of 1 scales by 2. The scale pivots on the view origin, so the
            // translation has to be constrained afterwards.
            scale = minScale / scale;
            imageMatrix.postScale(scale, scale);
        } else if (scale > maxScale) {
            scale = maxScale / scale;
            imageMatrix.postScale(scale, scale);
        }
        // 将scale等于计算之后的值
        imageMatrix.getValues(values);
        scale = Math.abs(values[Matrix.MSCALE_X]); // 水平缩放因子
        scale2 = Math.abs(values[Matrix.MSKEW_X]); // 水平夹斜因子
        this.scale = scale + scale2;
    }

    /**
     * 边界限制，图片不会越出焦点框
     */
    private void constrainTranslation() {
        // Uses the unrotated image size because mapRect applies the rotation itself.
        RectF rect = new RectF(0, 0, imageWidth, imageHeight);
        imageMatrix.mapRect(rect);
        float translateX = 0;
        float translateY = 0;

        // Pulls an edge that has moved inside the focus box back onto it; left is checked before
        // right and top before bottom. Example: an image left of 300 against a focus left of 290
        // gives translateX -10.
        if (rect.left > focusRect.left) {
            translateX = -rect.left + focusRect.left;
        } else if (rect.right < focusRect.right) {
            translateX = -rect.right + focusRect.right;
        }

        if (rect.top > focusRect.top) {
            translateY = -rect.top + focusRect.top;
        } else if (rect.bottom < focusRect.bottom) {
            translateY = -rect.bottom + focusRect.bottom;
        }

        imageMatrix.postTranslate(translateX, translateY);

    }

    /**
     * 获取当前图片矩阵还能放大的最大倍数
     */
    private float getMinScale() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        // The zoom still allowed before maxScale: with maxScale 4 and a current zoom of 2 this
        // returns 2.
        return maxScale / (Math.abs(values[Matrix.MSCALE_X]) + Math.abs(values[Matrix.MSKEW_X]));
    }

    /**
     * 交换变换过后的图片宽高
     */
    private void swapRotatedSize() {
        // Parity works for negative counts too: -1 % 2 is -1, so a -90° turn still swaps.
        if (rotateDegreeLevel % 2 != 0) {
            rotatedImageWidth = imageHeight;
            rotatedImageHeight = imageWidth;
        } else {
            rotatedImageWidth = imageWidth;
            rotatedImageHeight = imageHeight;
        }
    }

    /**
     * Loads stored matrix values and shows them at once.
     */
    public void setCropValues(float xScale, float skewX, float skewY, float xTrans, float yTrans) {
        this.scale = xScale;
        this.skewX = skewX;
        this.skewY = skewY;
        this.transX = xTrans;
        this.transY = yTrans;
        applyMatrixValues();
        if (isReedit) {
            //设置旋转角度
            if (this.scale > 0) {
                rotateDegreeLevel = 0;
            } else if (this.scale < 0) {
                rotateDegreeLevel = 2;
            } else if (this.skewX < 0) {
                rotateDegreeLevel = 1;
            } else if (this.skewX > 0) {
                rotateDegreeLevel = 3;
            }
            swapRotatedSize();
        }
    }

    /**
     * 按照需要的角度旋转图片矩阵
     *
     * @param degrees 基于当前图片矩阵旋转的角度
     */
    public void rotateByDegrees(int degrees) {
        // Integer division truncates to whole quarter turns: 135 becomes 90 and -100 becomes -90.
        // The turn pivots on the view centre, then scale and position are clamped.
        degrees = degrees / 90 * 90;
        rotateDegreeLevel += degrees / 90;
        swapRotatedSize();
        imageMatrix.postRotate(degrees, getWidth() / 2, getHeight() / 2);
        limitScale();
        constrainTranslation();
        updateImageMatrix();
        notifyCropConfigs();
    }

    /**
     * In re-edit mode the given focus size is taken and the stored mirror values are redrawn.
     * Otherwise a changed focus size requests a fresh layout through initImageInfo, which lays out
     * only once onSizeChanged has run; an unchanged size just redraws the stored values.
     */
    public void setCropConfig(int focusWidth, int focusHeight, boolean isReedit) {
        hasSetCropConfig = true;
        this.isReedit = isReedit;
        if (isReedit) {
            this.focusWidth = focusWidth;
            this.focusHeight = focusHeight;
            applyMatrixValues();
        } else {
            if (this.focusWidth != focusWidth || this.focusHeight != focusHeight) {
                this.focusWidth = focusWidth;
                this.focusHeight = focusHeight;
                reInit = true;
                initImageInfo();
            } else {
                applyMatrixValues();
            }
        }
    }

    /**
     * The key names must match those read in restoreState.
     */
    public void saveState(Bundle bundle) {
        bundle.putInt("imageWidth", imageWidth);
        bundle.putInt("imageHeight", imageHeight);
        bundle.putInt("rotatedImageWidth", rotatedImageWidth);
        bundle.putInt("rotatedImageHeight", rotatedImageHeight);
        bundle.putInt("focusWidth", focusWidth);
        bundle.putInt("focusHeight", focusHeight);
        bundle.putInt("rotateDegreeLevel", rotateDegreeLevel);
        bundle.putFloat("maxScale", maxScale);
        bundle.putBoolean("hasInit", hasInit);
        bundle.putBoolean("reInit", reInit);
        bundle.putBoolean("isReedit", isReedit);
        bundle.putBoolean("hasSetCropConfig", hasSetCropConfig);
        bundle.putInt("borderColor", borderColor);
        bundle.putInt("borderWidth", borderWidth);
        bundle.putFloat("focusRectLeft", focusRect.left);
        bundle.putFloat("focusRectTop", focusRect.top);
        bundle.putFloat("focusRectRight", focusRect.right);
        bundle.putFloat("focusRectBottom", focusRect.bottom);
    }

    public boolean isCropConfigSet() {
        return hasSetCropConfig;
    }

    public void restoreState(Bundle savedInstanceState) {
        // A null bundle leaves every field untouched; a missing key reads as 0 or false.
        if (savedInstanceState != null) {
            imageWidth = savedInstanceState.getInt("imageWidth");
            imageHeight = savedInstanceState.getInt("imageHeight");
            rotatedImageWidth = savedInstanceState.getInt("rotatedImageWidth");
            rotatedImageHeight = savedInstanceState.getInt("rotatedImageHeight");
            focusWidth = savedInstanceState.getInt("focusWidth");
            focusHeight = savedInstanceState.getInt("focusHeight");
            rotateDegreeLevel = savedInstanceState.getInt("rotateDegreeLevel");
            maxScale = savedInstanceState.getFloat("maxScale");
            hasInit = savedInstanceState.getBoolean("hasInit");
            reInit = savedInstanceState.getBoolean("reInit");
            isReedit = savedInstanceState.getBoolean("isReedit");
            hasSetCropConfig = savedInstanceState.getBoolean("hasSetCropConfig");
            borderColor = savedInstanceState.getInt("borderColor");
            borderWidth = savedInstanceState.getInt("borderWidth");
            focusRect.left = savedInstanceState.getFloat("focusRectLeft");
            focusRect.top = savedInstanceState.getFloat("focusRectTop");
            focusRect.right = savedInstanceState.getFloat("focusRectRight");
            focusRect.bottom = savedInstanceState.getFloat("focusRectBottom");
        }
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public RectF getFocusRect() {
        return focusRect;
    }

    public int getMaskColor() {
        return maskColor;
    }

    /**
     * Null when no drawable is set; otherwise the drawable's bounds in view coordinates.
     */
    public RectF getMatrixRect() {
        RectF rectF = null;
        if (getDrawable() != null) {
            rectF = new RectF(0, 0,
                    getDrawable().getIntrinsicWidth(),
                    getDrawable().getIntrinsicHeight());
            imageMatrix.mapRect(rectF);
        }
        return rectF;
    }

    /**
     * 绘制焦点框和屏蔽区域
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The border path is pushed outward by half the stroke width, so a stroke centred on it
        // lies just outside focusRect: a 4 px border gives an offset of 2.
        int offset = borderWidth / 2;
        borderRect.set(focusRect.left - offset, focusRect.top - offset, focusRect.right + offset,
                focusRect.bottom + offset);
        // 向画布下的maskPath添加borderRect
        maskPath.addRect(borderRect, Path.Direction.CCW);
        // 绘制焦点框以外的屏蔽区域
        canvas.save();
        // 裁剪画布
        canvas.clipRect(0, 0, getWidth(), getHeight());
        // 用Op.DIFFERENCE去掉maskPath以内的区域
        canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
        // Clipping with DIFFERENCE leaves only the area outside the border rectangle, so drawColor
        // tints just the masked zone.
        canvas.drawColor(maskColor);
        canvas.restore();
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        // a float parameter indicating how much to blur the shadow
        paint.setShadowLayer(6f, 0, 0, getResources().getColor(R.color.black50));
        paint.setAntiAlias(true);
        // 绘制焦点框的边框
        canvas.drawPath(maskPath, paint);
        // addRect appends on every frame, so the path is cleared after use; otherwise the
        // rectangles would pile up.
        maskPath.reset();

        // draw the inner rect
        paint.setColor(getResources().getColor(R.color.white70));
        paint.setStrokeWidth(3f);
        paint.clearShadowLayer();
        // One third of the focus height, truncated to whole pixels; the 1.5 shift is half of the 3
        // px stroke width.
        int h = (int) ((focusRect.bottom - focusRect.top) * 1f / 3);
        // 绘制水平
        for (int i = 1; i <= 2; i++) {
            float startY = focusRect.top + h * i - 3f * 1f / 2;
            canvas.drawLine(focusRect.left, startY, focusRect.right, startY, paint);
        }
        int v = (int) ((focusRect.right - focusRect.left) * 1f / 3);
        // 绘制垂直
        for (int i = 1; i <= 2; i++) {
            float startX = focusRect.left + v * i - 3f * 1f / 2;
            canvas.drawLine(startX, focusRect.top, startX, focusRect.bottom, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 标记初始化完成
        hasInit = true;
        // Runs the first layout if a drawable is already set; otherwise a later setImage call does
        // it, since hasInit stays true.
        initImageInfo();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Without a drawable the gesture goes to the default ImageView handling.
        if (getDrawable() == null) {
            DebugLog.debug("STCropImageView", "getDrawable() == null");

            return super.onTouchEvent(event);
        }
        // 根据触摸事件做不同的逻辑处理
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts by saving the matrix, and every move step is recomputed from
                // this copy.
                savedMatrix.set(imageMatrix);
                startPoint.set(event.getX(), event.getY());
                endPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 限制只能两个手指进行操作
                if (event.getActionIndex() <= 1) {
                    startPoint.set(event.getX(0), event.getY(0));
                    endPoint.set(event.getX(1), event.getY(1));
                    midPoint.set((startPoint.x + endPoint.x) / 2, (startPoint.y + endPoint.y) / 2);
                    baseDistance = pointDistance(startPoint, endPoint);
                    savedMatrix.set(imageMatrix);
                    // 设置为预旋转模式
                    if (baseDistance > 10f) {
                        // Fingers 10 px or closer keep the previous mode, so the single-finger pan
                        // goes on.
                        touchMode = 4;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // 预旋转
                if (touchMode == 4) {
                    // Built the same way as in rotateImage. Once finger 1 has moved 10 px from its
                    // start relative to finger 0, the gesture switches to zoom mode.
                    PointF currentPoint = new PointF(
                            event.getX(1) - event.getX(0) + startPoint.x,
                            event.getY(1) - event.getY(0) + startPoint.y
                    );
                    double lengthA = distance(endPoint.x, endPoint.y, currentPoint.x, currentPoint.y);
                    double lengthB = distance(startPoint.x, startPoint.y, currentPoint.x, currentPoint.y);
                    double lengthC = distance(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
                    if (lengthA >= 10.0) {
                        // 角度初步计算
                        double angleA = Math.acos((lengthA * lengthA + lengthC * lengthC - lengthB * lengthB) / (2 * lengthA * lengthC));
                        touchMode = 2;
                    }
                }
                // Mode 4 makes no change until that threshold is crossed, and mode 0 ignores
                // moves.
                if (touchMode == 1) {
                    moveImage(event);
                } else if (touchMode == 2) {
                    zoomImage(event);
                } else if (touchMode == 3) {
                    rotateImage(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // 1:move 3:rotate
                if (touchMode != 1) {
                    // Only a rotate gesture snaps to a quarter turn on release.
                    if (touchMode == 3) {
                        snapRotation();
                    }
                }
                // Any finger lifting ends the gesture, so after the second finger lifts the
                // remaining finger does not pan until a new touch-down.
                touchMode = 0;
                notifyImageRectChanged();
                break;
        }
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    public void setCropConfigsChangedListener(CropConfigsListener cropConfigsListener) {
        this.cropConfigsListener = cropConfigsListener;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null image keeps the previous dimensions and layout; the same holds for the other
        // image setters below.
        super.setImageBitmap(bitmap);
        if (bitmap != null) {
            initImageInfo();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            initImageInfo();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (resId != 0) {
            initImageInfo();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (uri != null) {
            initImageInfo();
        }
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
        invalidate();
    }

}
