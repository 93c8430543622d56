/*
 * Shows the first selected image in a square crop frame and saves the crop when the user confirms.
 * The image is decoded at about screen size, and its EXIF rotation is corrected before it is
 * shown. On confirm, CropImageView writes the crop to the picker's output file with the output
 * size and crop flag read in onCreate. It reports back through onSaveComplete, which puts the
 * saved file in place of the first selected item and returns the list as the result.
 */
package club.cynotor.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.imagepicker.ImagePicker;
import club.cynotor.imagepicker.R;
import club.cynotor.imagepicker.util.ImageUtils;
import club.cynotor.imagepicker.view.CropImageView;

import java.io.File;
import java.util.ArrayList;

public class ImageCropActivity extends ImageBaseActivity implements View.OnClickListener, CropImageView.OnBitmapSaveCompleteListener {

    private ImagePicker imagePicker;

    private CropImageView cropView;
    private boolean needCrop;
    private int outputWidth;
    private int outputHeight;
    private ArrayList<ImageItem> selectedImages;
    private Bitmap bitmap;

    /**
     * Picks the decode divisor from the longer side of the image, using integer division, and
     * returns 1 when the image already fits both bounds. For example, 4000x3000 against 1080x1920
     * gives 4000/1080 = 3, and 3000x4000 gives 4000/1920 = 2.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = width / reqWidth;
            } else {
                inSampleSize = height / reqHeight;
            }
        }
        return inSampleSize;
    }

    @Override
    public void onSaveComplete(File outputFile) {
        // The image at index 0 is the one that was cropped. The grid's single-select and camera
        // paths clear the selection before selecting one item, so the list returned there holds
        // only the cropped file.
        selectedImages.remove(0);
        ImageItem item = new ImageItem();
        item.path = outputFile.getAbsolutePath();
        selectedImages.add(item);
        Intent intent = new Intent();
        // The grid handles this intent in its onActivityResult. It carries extras, so it goes
        // through the branch that forwards "selected_images" as the grid's own result.
        intent.putExtra("selected_images", selectedImages);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSaveFailed(File outputFile) {
        // Save failures are ignored.
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (id == R.id.btn_next) {
            // The outcome comes back through onSaveComplete or onSaveFailed, because this activity
            // is registered as the save listener in onCreate.
            cropView.saveCrop(imagePicker.getOutputFile(this), outputWidth, outputHeight, needCrop);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        imagePicker = ImagePicker.getInstance();

        TextView btnComplete = (TextView) findViewById(R.id.btn_next);
        btnComplete.setText(getString(R.string.ip_complete));
        //noinspection ConstantConditions
        btnComplete.setTextColor(getResources().getColor(R.color.bn_red_normal));
        btnComplete.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.tv_des);
        tvTitle.setText(getString(R.string.ip_photo_crop));
        findViewById(R.id.iv_arrow).setVisibility(View.GONE);

        findViewById(R.id.btn_back).setOnClickListener(this);


        cropView = (CropImageView) findViewById(R.id.cv_crop_image);

        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight();
        // The square frame is the shorter screen side minus a 60dp margin. On a 1080x1920 screen
        // at density 3 this is 1080 - 180 = 900 px.
        int cropViewWidth = Math.min(screenWidth, screenHeight) - ScreenUtils.dpToPx(60.0f);
        cropView.setFocusWidth(cropViewWidth);
        cropView.setFocusHeight(cropViewWidth);

        cropView.setFocusStyle(CropImageView.CropStyle.RECTANGLE);
        cropView.setMaskColor(getResources().getColor(R.color.background));
        cropView.setBorderColor(getResources().getColor(R.color.white));
        cropView.setBorderWidth(ScreenUtils.dpToPx(1.5f));
        cropView.setOnBitmapSaveCompleteListener(this);

        outputWidth = imagePicker.getOutputWidth();
        outputHeight = imagePicker.getOutputHeight();
        needCrop = imagePicker.isNeedCrop();

        selectedImages = imagePicker.getSelectedItems();
        String imagePath = selectedImages.get(0).path;
        // The first decode reads only the bounds, which gives the size needed to choose
        // inSampleSize. The second decode loads the downsampled pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        options.inSampleSize = calculateInSampleSize(options, dm.widthPixels, dm.heightPixels);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        cropView.setImageBitmap(cropView.correctRotation(bitmap, ImageUtils.getExifRotation(imagePath)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the view's reference to this activity once it is destroyed.
        cropView.setOnBitmapSaveCompleteListener(null);
        // Recycles the bitmap decoded in onCreate and clears the field, so a second call does
        // nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
