package club.cynotor.app.ui.content_show;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import club.cynotor.app.R;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.base.util.BitmapUtils;
import club.cynotor.base.util.ScreenUtils;

/**
 * Shows a generated share image (a long JPEG) across the screen width, scrolling vertically.
 */
public class ActivityLongImagePreview extends ToolbarActivity {

    public static void start(Activity activity, String imagePath) {
        Intent intent = new Intent(activity, ActivityLongImagePreview.class);
        intent.putExtra("image_path", imagePath);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_long_image_preview);
        String path = getIntent().getStringExtra("image_path");
        ImageView imageView = (ImageView) findViewById(R.id.iv_long_image);
        // Decoded no wider than the screen; the view keeps the image's aspect ratio.
        imageView.setImageBitmap(BitmapUtils.loadBitmap(path, ScreenUtils.getScreenWidth()));
    }
}
