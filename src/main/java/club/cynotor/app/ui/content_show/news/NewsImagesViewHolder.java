/*
 * Wraps the image browser at the top of a news page and acts as its data source. The ContentItem
 * list supplies the page count and the image URLs (from getTitle), and, after casting each item to
 * ImageMedia, the aspect ratios and labels. Page changes update an "i/n" index label and, when
 * there are at least two images, show a one-time slide hint remembered in a preference. Height
 * changes of the browser are passed to ActivityNews. The end of the like animation and taps on the
 * back and more buttons are reported to the BrowserStateListener.
 */
package club.cynotor.app.ui.content_show.news;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.content_creator.photos.tips.TipMorePhotosPublished;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.comment.ContentItem;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.app.core.ui.widget.LikeAnimatorContainer;
import club.cynotor.app.travel.note.ImageMedia;
import club.cynotor.app.travel.note.MarkerLayout;
import club.cynotor.app.ui.content_show.ActivityNews;

import java.util.LinkedList;
import java.util.List;

public class NewsImagesViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener,
        LikeAnimatorContainer.FinishListener, VgImageBrowser.DataSource2, VgImageBrowser.SizeChangeListener {

    private TipMorePhotosPublished tipView;
    private VgImageBrowser imageBrowser;
    private Context context;
    private String title;
    private long authorId;
    /**
     * Set by the first setImages call; later lists are ignored.
     */
    private List<ContentItem> images = null;
    public NewsImageListener listener;
    private TextView indexText;
    private BrowserStateListener actionListener;

    public NewsImagesViewHolder(View v) {
        super(v);
        context = v.getContext();
        imageBrowser = (VgImageBrowser) v.findViewById(R.id.vg_image_browser);
        indexText = (TextView) v.findViewById(R.id.label_image_index);
        v.findViewById(R.id.iv_back).setOnClickListener(this);
        v.findViewById(R.id.iv_more).setOnClickListener(this);
        tipView = (TipMorePhotosPublished) v.findViewById(R.id.tip_more_photos);
        imageBrowser.setOnLikeClickListener(this);
        imageBrowser.setOnSizeChangelistener(this);

    }

    public static NewsImagesViewHolder create(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.cell_content_news_images, parent, false);
        return new NewsImagesViewHolder(v);
    }

    /**
     * Runs only for two or more images, and only while the preference is still 0. It then shows
     * the tip after a delay of 2000 and writes 1, so no later page shows it again.
     */
    private void showSlideTipIfNeeded() {
        if (images == null || images.size() < 2) return;
        boolean shown = AppContext.getDefaultPreference().getInt("published_photos_slide_tips", 0) == 1;
        if (!shown) {
            tipView.showDelayed(2000, true);
            AppContext.getDefaultPreference().putInt("published_photos_slide_tips", 1);
        }
    }

    /**
     * Acts only once the hint has been recorded and there are at least two images, calling
     * showDelayed with 0 and false.
     */
    private void hideSlideTip() {
        boolean shown = AppContext.getDefaultPreference().getInt("published_photos_slide_tips", 0) == 1;
        if (!shown) return;
        if (images != null && images.size() >= 2) {
            tipView.showDelayed(0, false);
        }
    }

    @Override
    public int getCount() {
        // Assumes setImages has run; that method stores the list before registering this object as
        // the data source.
        return images.size();
    }

    @Override
    public String getImageUrl(int index) {
        return images.get(index).getTitle();
    }

    public void setAuthorId(long authorId) {
        this.authorId = authorId;
        // Requires the author to be in UserCache; the author's name becomes the browser's image
        // name.
        this.title = UserCache.getInstance().getUser(this.authorId).userName;
        imageBrowser.setImageName(title);
    }

    public void setActionListener(final BrowserStateListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setListener(NewsImageListener l) {
        listener = l;
    }

    public void setImages(List<ContentItem> images) {
        if (this.images == null) {
            this.images = images;
            imageBrowser.setDataSource(this);
            // With a single image the index label is hidden. Otherwise it is set to 1/n through
            // onPageSettled, which may also bring up the slide hint.
            if (images.size() > 1) {
                indexText.setVisibility(View.VISIBLE);
                onPageSettled(0);
            } else {
                indexText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public float getAspectRatio(int index) {
        // Each item must be an ImageMedia, or this cast throws.
        return ((ImageMedia) images.get(index)).getAspectRatio();
    }

    @Override
    public LinkedList<MarkerLayout> getLabels(int index) {
        return ((ImageMedia) images.get(index)).labels;
    }

    @Override
    public void onPageSettled(int index) {
        // index is zero-based, so index 2 of five pages reads 3/5.
        indexText.setText(String.format("%d/%d", index + 1, images.size()));
        // A visible hint is dismissed on the next settled page; otherwise it is shown if it has
        // not been shown yet.
        if (tipView.visible) {
            hideSlideTip();
        } else {
            showSlideTipIfNeeded();
        }
    }

    public interface NewsImageListener {
    }

    @Override
    public void onHeightChanged(int newHeight) {
        final Context c = this.context;
        // Only an ActivityNews host is told about the new height.
        if (c instanceof ActivityNews)
            ((ActivityNews) c).setImageBrowserHeight(newHeight);
    }

    @Override
    public void onFinish() {
        if (actionListener != null) {
            actionListener.onDoubleTapLike();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                if (actionListener != null)
                    actionListener.onBackClick();
                break;
            case R.id.iv_more:
                if (actionListener != null)
                    actionListener.onMoreClick();
                break;
        }
    }
}
