/*
 * Crop options panel with a rotate button and five fixed aspect-ratio icons. A tap on a ratio icon
 * calls selectRatio, which marks only that icon as selected through highlightRatio and reports the
 * width-to-height ratio to the CropActionListener. A rotate tap is passed on as onRotate.
 * highlightRatio is also public, so the owner can set the highlighted ratio without triggering the
 * listener.
 */
package club.cynotor.app.content_creator.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import club.cynotor.app.content_creator.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片剪切面板
 */

public class STCropLayout extends LinearLayout implements View.OnClickListener {

    /**
     * 比率仓库
     * key-比率
     * value-比率标记
     */
    private HashMap<Float, ImageView> ratioViews = new HashMap<>();

    private CropActionListener cropListener;

    public STCropLayout(Context context) {
        this(context, null);
    }

    public STCropLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STCropLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_photo_crop_selector, this);
        initViews();
    }

    private void initViews() {
        // 各种比例的剪切控件
        ImageView ivCrop = findViewById(R.id.iv_crop_rotate);
        ImageView ivFree = findViewById(R.id.iv_crop_1_1);
        ImageView ivW3H4 = findViewById(R.id.iv_crop_3_4);
        ImageView ivW4H3 = findViewById(R.id.iv_crop_4_3);
        ImageView ivW4H5 = findViewById(R.id.iv_crop_4_5);
        ImageView ivW5H4 = findViewById(R.id.iv_crop_5_4);

        // Keys are width divided by height, so 3:4 gives 0.75 and 5:4 gives 1.25; the 1_1 icon,
        // held in ivFree, uses 1.
        ratioViews.put(1f, ivFree);
        ratioViews.put(0.75f, ivW3H4);
        // 4f / 3 is the same float expression used in onClick, so this key and the value passed to
        // highlightRatio compare exactly equal.
        ratioViews.put(4f / 3, ivW4H3);
        ratioViews.put(0.8f, ivW4H5);
        ratioViews.put(1.25f, ivW5H4);

        // The rotate icon gets a click listener but no map entry, so highlighting never changes
        // its selected state.
        ivCrop.setOnClickListener(this);
        ivFree.setOnClickListener(this);
        ivW3H4.setOnClickListener(this);
        ivW4H3.setOnClickListener(this);
        ivW4H5.setOnClickListener(this);
        ivW5H4.setOnClickListener(this);
    }

    /**
     * 选择比率
     */
    private void selectRatio(float ratio) {
        highlightRatio(ratio);
        if (cropListener != null) {
            cropListener.onRatioChanged(ratio);
        }
    }

    /**
     * Highlight the icon of current choice.
     *
     * @param ratio 图片宽高比
     */
    public void highlightRatio(float ratio) {
        // The comparison is exact on floats: only a ratio equal to a key selects that icon, and
        // any other value, such as 1.5f, clears every icon.
        for (Map.Entry<Float, ImageView> entry : ratioViews.entrySet()) {
            float entryRatio = entry.getKey();
            ImageView imageView = entry.getValue();
            imageView.setSelected(entryRatio == ratio);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Rotate only notifies the listener and leaves the highlighted ratio unchanged.
        if (id == R.id.iv_crop_rotate) {
            if (cropListener != null) {
                cropListener.onRotate();
            }
        } else if (id == R.id.iv_crop_1_1) {
            selectRatio(1);
        } else if (id == R.id.iv_crop_3_4) {
            selectRatio(0.75f);
        } else if (id == R.id.iv_crop_4_3) {
            selectRatio(4f / 3);
        } else if (id == R.id.iv_crop_4_5) {
            selectRatio(0.8f);
        } else if (id == R.id.iv_crop_5_4) {
            selectRatio(1.25f);
        }
    }

    public void setICropActionListener(CropActionListener listener) {
        this.cropListener = listener;
    }

    public interface CropActionListener {
        /**
         * rotate
         */
        void onRotate();

        /**
         * aspect ratio changed
         */
        void onRatioChanged(float ratio);
    }
}
