/*
 * A bottom panel for video editing that inflates the edit_pannel layout into itself and passes
 * most calls through to its TCVideoEditView. These calls fill and clear the trim and cover
 * thumbnail strips, read the chosen segment bounds, and set the media duration. setTipMode
 * switches the prompt text and duration tips between trim, cover and hidden states. Only the
 * two-argument constructor is defined, and it builds the children at once.
 */
package club.cynotor.app.content_creator.video.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.edit.listener.EditCallbacks.EmptyCallback;
import club.cynotor.app.content_creator.video.edit.listener.EditCallbacks.TrimListener;

public class EditPannel extends LinearLayout{
	private Context context;
    private TCVideoEditView editView;
    private TextView tipText;
    private LinearLayout durationTips;
    private TrimListener cutChangeListener;
    private EmptyCallback filterChangeListener;

    public EditPannel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        
        // Children must exist before any delegate method runs, so inflation happens in the
        // constructor.
        initViews();
    }

    private void initViews(){
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout's views directly to the panel, which
        // is why findViewById on this finds them.
        View v = mInflater.inflate(R.layout.edit_pannel, this);
        editView = (TCVideoEditView) v.findViewById(R.id.editView);
        tipText = (TextView)findViewById(R.id.edit_tip);
        durationTips = (LinearLayout)findViewById(R.id.duration_tips);
    }

    public void clearTrimStrip(){
        editView.clearTrimStrip();
    }

    public void setTipMode(int mode){
        // Mode 2 shows a prompt to drag and pick the segment to trim, plus the duration tips. Mode
        // 1 shows a prompt to slide and pick a cover, with the tips hidden. Mode 0 hides both. Any
        // other value leaves them as they are.
        if(mode == 2) {
            tipText.setText("拖动选择你要裁剪的片段");
            tipText.setVisibility(View.VISIBLE);
            durationTips.setVisibility(View.VISIBLE);
        }else if(mode == 1) {
            tipText.setText("滑动选择封面");
            durationTips.setVisibility(View.GONE);
            tipText.setVisibility(View.VISIBLE);
        }else if(mode == 0){
            tipText.setVisibility(View.GONE);
            durationTips.setVisibility(View.GONE);
        }
    }

    public void addTrimThumbnail(int position, Bitmap bitmap){
        editView.addTrimThumbnail(position, bitmap);
    }

    public void clearCoverStrip(){
        editView.clearCoverStrip();
    }

    public void addCoverFrame(int position, Bitmap bitmap){
        editView.addCoverFrame(position, bitmap);
    }
    
    public View getCoverStrip() {
    	return editView.getCoverStrip();
    }
    
    /**
     * The segment start and end come straight from the edit view; this panel keeps no copy.
     */
    public long getSegmentFrom() {
    	return editView.getSegmentFrom();
    }
    
    public long getSegmentTo() {
    	return editView.getSegmentTo();
    }
    
    public View getTrimStrip() {
    	return editView.getTrimStrip();
    }

    public void setCutChangeListener(TrimListener listener){
        // The listener is kept here and also handed to the edit view, which raises the trim
        // events.
        cutChangeListener = listener;
        editView.setCutChangeListener(listener);
    }

    public void setFilterChangeListener(EmptyCallback listener){
        filterChangeListener = listener;
    }
    
    public void setOnClickable(boolean clickable){
    }

    public void setMediaFileDuration(long duration) {
    	editView.setMediaFileDuration(duration);
	}
}
