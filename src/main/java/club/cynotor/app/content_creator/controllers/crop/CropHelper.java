/*
 * Produces a cropped bitmap from a CropConfig: cropBitmap loads the image at the config's file
 * path, applyTransform applies the config's matrix values, and the rectangle returned by
 * computeCropRect is cut from the result. Each createBitmap step recycles the bitmap it replaced
 * when a new one was made, so callers only own the final bitmap. getAspectRatio reads only the
 * file's bounds and snaps the width/height ratio to one of five presets. One shared instance is
 * handed out by getInstance.
 */
package club.cynotor.app.content_creator.controllers.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;

import club.cynotor.app.core.content.model.CropConfig;
import club.cynotor.base.util.BitmapUtils;

public class CropHelper {
    /**
     * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
     * get an instance.
     */
    private static volatile CropHelper instance;


    private CropHelper() {

    }

    /**
     * Returns inputBitmap unchanged when it is null or when createBitmap throws, for example out
     * of memory; otherwise it returns the transformed copy. getMatrixScale fills both diagonal
     * slots, so x and y scale equally, and a quarter-turn rotation appears only in the skew slots.
     */
    private Bitmap applyTransform(Bitmap inputBitmap, CropConfig cropConfig, boolean isRecycleOldBitmap) {
        if (inputBitmap != null) {
            // 处理图片的平移缩放，旋转
            Matrix matrix = new Matrix();
            float[] values = {
                    cropConfig.getMatrixScale(), cropConfig.getMatrixSkewX(), cropConfig.getMatrixTransX(),
                    cropConfig.getMatrixSkewY(), cropConfig.getMatrixScale(), cropConfig.getMatrixTransY(),
                    0, 0, 1
            };
            matrix.setValues(values);
            // createBitmap可能会OOM，所以要try catch
            try {
                Bitmap resultBitmap = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, true);
                // createBitmap can hand back the source itself when nothing changes; recycling it
                // in that case would destroy the result.
                if (inputBitmap != resultBitmap) {
                    //createBitmap会创建新的bitmap，老的可以回收了
                    if (isRecycleOldBitmap) {
                        inputBitmap.recycle();
                    }
                    inputBitmap = resultBitmap;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return inputBitmap;
    }

    public static CropHelper getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two first callers from both constructing one.
        if (instance == null) {
            synchronized (CropHelper.class) {
                if (instance == null) {
                    instance = new CropHelper();
                }
            }
        }
        return instance;
    }

    // 按图片的宽高比取最接近的裁剪比例：4:3、5:4、1:1、4:5、3:4
    public float getAspectRatio(String filePath) {
        // Returns 0 for an empty path or for a file whose bounds cannot be decoded.
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        //设置为true,不会加载图片到内存里，可用来读取图片大小
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 0;
        }
        // The thresholds snap to the nearest preset: 1920x1080 gives 1.78, which becomes 4/3;
        // 1000x1200 gives 0.83, which becomes 1; 900x1200 gives exactly 0.75, which becomes 0.8;
        // 600x1000 gives 0.6, which becomes 0.75.
        float ratio = (options.outWidth * 1f) / options.outHeight;
        // 宽高比超过4:3，按4:3处理
        if (ratio <= 0) {
            return 0;
        } else if (ratio >= 4f / 3) {
            ratio = 4f / 3;
        } else if (ratio >= 1.25) { //5:4
            ratio = 1.25f;
        } else if (ratio > 0.8f) {
            //正方形
            ratio = 1;
        } else if (ratio >= 0.75) { //4:5
            ratio = 0.8f;
        } else {
            ratio = 0.75f;
        }
        return ratio;
    }

    /**
     * cropConfig must not be null here, because hasInitConfig is called on it before cropBitmap's
     * null check can run.
     */
    public Bitmap getCroppedBitmap(CropConfig cropConfig, boolean hasHwaEnabled) {
        if (!cropConfig.hasInitConfig()) {
            //如果没有裁切调用fitToImage填充bitmap的信息
            cropConfig.fitToImage(hasHwaEnabled);
        }
        return cropBitmap(cropConfig, hasHwaEnabled);
    }

    public Bitmap cropBitmap(CropConfig cropConfig, boolean hasHwaEnabled) {
        if (cropConfig == null) {
            return null;
        }
        // hasHwaEnabled picks the loader and the size limit; both results then pass through the
        // same transform and crop.
        Bitmap originBitmap = hasHwaEnabled ? BitmapUtils.loadThumbnail(cropConfig.getFilePath(), CropConfig.SCREEN_SIZE)
                : BitmapUtils.loadBitmap(cropConfig.getFilePath(), CropConfig.PREVIEW_SIZE);
        //先对原始bitmap进行平移缩放，旋转操作
        Bitmap transformedBitmap = applyTransform(originBitmap, cropConfig, true);
        // If the crop throws, the transformed but uncropped bitmap is returned; if loading or
        // transforming gave null, null is returned.
        if (transformedBitmap != null) {
            try {
                //通过rect按照比例截取整张图，得到最终的期望Bitmap
                Rect rect = cropConfig.computeCropRect(transformedBitmap.getWidth(), transformedBitmap.getHeight());
                //如果createBitmap返回了新的Bitmap，回收原来的Bitmap
                Bitmap targetBitmap = Bitmap.createBitmap(transformedBitmap, rect.left, rect.top, rect.width(), rect.height());
                if (targetBitmap != transformedBitmap) {
                    transformedBitmap.recycle();
                    transformedBitmap = targetBitmap;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return transformedBitmap;
    }
}
