/*
 * Banner that reports the state of a publish, driven entirely by its caller. It is hidden after
 * construction. showPublishing makes it visible with the publishing text. showPublishFailed swaps
 * the spinner for retry and dismiss icons and shows the formatted error. Tapping retry brings back
 * the loading look and notifies the registered RepublishListener, and tapping dismiss hides the
 * banner.
 */
package club.cynotor.app.ui.main.home;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.cynotor.app.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class PublishItem extends RelativeLayout implements View.OnClickListener{
    private SimpleDraweeView photoView;
    private TextView statusText;
    private ProgressBar loadingBar;
    private ImageView republishIcon;
    private ImageView goneIcon;

    private RepublishListener republishListener;

    public PublishItem(Context context) {
        this(context, null);
    }

    public PublishItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PublishItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.publish_item, this);

        this.photoView = (SimpleDraweeView) findViewById(R.id.iv_publish_photo);
        this.statusText = (TextView) findViewById(R.id.tv_publish_status);
        this.loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
        this.republishIcon = (ImageView) findViewById(R.id.iv_republish);
        this.goneIcon = (ImageView) findViewById(R.id.iv_gone_publish);
        republishIcon.setOnClickListener(this);
        goneIcon.setOnClickListener(this);
        // The banner starts hidden until showPublishing is called.
        setVisibility(GONE);
    }

    public void hide(){
        setVisibility(GONE);
    }

    public void showPublishing(int totalCount){
        setVisibility(VISIBLE);
        statusText.setText(getContext().getString(R.string.publishing));
    }

    /**
     * A null or empty URL is ignored, leaving any previous photo in place.
     */
    public void loadPhoto(String pic) {
        if (!TextUtils.isEmpty(pic)){
            photoView.setImageURI(pic);
        }
    }


    /**
     * Hides the spinner, shows both action icons and formats msg into the publish_failed string.
     */
    public void showPublishFailed(String msg){
        loadingBar.setVisibility(GONE);
        republishIcon.setVisibility(VISIBLE);
        goneIcon.setVisibility(VISIBLE);
        statusText.setText(getContext().getString(R.string.publish_failed, msg));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.iv_republish:
                // Retry returns to the loading look before the listener is notified. If no
                // listener is set, only the look changes.
                loadingBar.setVisibility(VISIBLE);
                republishIcon.setVisibility(GONE);
                goneIcon.setVisibility(GONE);
                if (republishListener != null) {
                    republishListener.onRepublish();
                }
                break;
            case R.id.iv_gone_publish:
                setVisibility(GONE);
        }
    }

    /**
     * Only one listener is kept. A new call replaces the previous one, and passing null stops
     * retry notifications.
     */
    public void setOnRepublishClickListener(RepublishListener listener){
        this.republishListener = listener;
    }

    /**
     * Called when the user taps retry after a failed publish.
     */
    public static interface RepublishListener{
        void onRepublish();
    }

}
