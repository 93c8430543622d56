/*
 * Image helpers that read the EXIF rotation of a file, save a watermarked copy of an image, and
 * ask the media scanner to index files. Saving first loads the bitmap through the Fresco loader.
 * It then draws a scaled logo and the "@" + nickname text in the bottom-left corner, writes a JPEG
 * named after the current time in milliseconds, triggers a scan, and shows a toast with the
 * result.
 */
package club.cynotor.imagepicker.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;

import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.image.FrescoImageLoader;
import club.cynotor.base.AppContext;
import club.cynotor.base.util.BitmapUtils;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.imagepicker.R;

import com.facebook.datasource.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ImageUtils {
    /**
     * Returns 90, 180 or 270 for the matching EXIF values. Any other value, a missing tag or a
     * read failure gives 0.
     */
    public static int getExifRotation(String path){
        int orientation=0;
        try {
            ExifInterface exif = new ExifInterface(path);
            // We only recognize a subset of orientation tag values.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: orientation = 90; break;

                case ExifInterface.ORIENTATION_ROTATE_180: orientation = 180; break;

                case ExifInterface.ORIENTATION_ROTATE_270: orientation = 270; break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return orientation;
    }

    public static void saveWatermarkedImage(final Context context,
            final String path, final String nickName, final int resID) {
        FrescoImageLoader.loadBitmap(path, 0, 0, new FrescoImageLoader.ImageLoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap src) {
                if (src == null) {
                    ToolbarActivity.showToastShort("保存失败");
                } else {
                    // The file name is the current time in milliseconds, so two saves within the
                    // same millisecond would use the same path.
                    String filePath = StorageDirs.getShellDir().getAbsolutePath() + "/"
                            + System.currentTimeMillis()
                            + ".jpg";
                    // The scan broadcast is only sent when the write succeeded.
                    if (addWatermark(resID, context, src, nickName, filePath)){
                        ImageUtils.scanFile(filePath);
                        ToolbarActivity.showToastShort("图片已经成功保存到 /sdcard/Shell/ 下面");
                    }else {
                        ToolbarActivity.showToastShort("保存失败");
                    }
                }
            }

            @Override
            public void onLoadFailed(DataSource dataSource) {
                ToolbarActivity.showToastShort("保存失败");
            }
        });
    }

    public static void scanFiles(List<String> paths){
        for(String path: paths){
            scanFile(path);
        }
    }

    /**
     * Sends a media scanner broadcast so that the gallery indexes the file at this path.
     */
    public static void scanFile(String path){
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(path)));
        AppContext.getContext().sendBroadcast(intent);
    }

    /**
     * @param context      用于读取资源文件
     * @param src          原图片
     * @param watermark    水印文字
     * @param saveFilePath 图片保存路径
     */
    private static boolean addWatermark(int watemarkResID, Context context, Bitmap src,
            String watermark, String saveFilePath) {

        if (src == null) {
            return false;
        }

        // 获取原始图片的宽与高
        int w = src.getWidth();
        int h = src.getHeight();

        // creat canvas
        Canvas canvas = new Canvas(src);

        // The canvas draws straight onto src, so the loaded bitmap itself is changed and must be
        // mutable for Canvas to accept it.
        Bitmap mark = BitmapFactory.decodeResource(
                context.getResources(),
                watemarkResID);

        float surplusX;
        float surplusY;

        int markW = mark.getWidth();
        int markH = mark.getHeight();


        // Scales the logo to 16.8% of the image width: for w=1000 and a logo 200 px wide, percent
        // is 0.84 and the logo ends up 168 px wide.
        float percent = w * 0.168f / markW;
        Matrix matrix = new Matrix();
        matrix.postScale(percent, percent);

        Bitmap newBitmap = Bitmap.createBitmap(mark, 0, 0, markW, markH,
                matrix,
                false);

        // createBitmap can return the same instance when nothing changes, so the source logo is
        // recycled only if a new bitmap was made.
        if (newBitmap != mark) {
            mark.recycle();
        }

        mark = newBitmap;

        // 从原图的左下角开始绘制，水印按原图宽度的比例缩放
        // 水印的左边距和下边距都是 0.0164 倍
        surplusX = w * 0.0164f;
        // The margins are 1.64% of width and height: for 1000×800 that is 16.4 px from the left
        // and 13.12 px from the bottom.
        surplusY = h * 0.0164f;


        // 这里是绘制时的坐标，所以底部是原图高减去水印的高
        float x = surplusX;
        // Top of the logo: with h=800 and a logo 84 px high, y = 800 − 13.12 − 84 = 702.88.
        float y = h - surplusY - mark.getHeight();

        // 绘制水印
        canvas.drawBitmap(mark, x, y, null);


        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text is scaled by the same factor as the logo, so both keep their proportions
        // whatever the image size.
        textPaint.setTextSize(ScreenUtils.spToPx(10f) * percent);
        textPaint.setColor(context.getResources().getColor(R.color.white));
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));


        String text = "@" + watermark;

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // The measured text height is used below to centre the text vertically against the logo.
        int h0 = bounds.height();


        textPaint.setShadowLayer(1, 0, 0, Color.parseColor("#000000"));

        // 字体是居中显示
        float tx = surplusX * 1.5f + mark.getWidth();
        // The text starts 1.5 margins to the right of the logo. The baseline uses integer
        // arithmetic: a logo 84 px high and text 12 px high give (84 + 8) / 2 = 46, so the
        // baseline sits at y + 46, near the logo's vertical middle.
        float ty = (mark.getHeight() + h0 * 2 / 3) / 2 + y;

        canvas.drawText(text, tx, ty, textPaint);


        // Writes the changed src as a JPEG at quality 100 and returns the result of that write.
        return BitmapUtils.saveBitmap(src, new File(saveFilePath), Bitmap.CompressFormat.JPEG, 100);
    }
}
