/*
 * Full-screen, transparent editor for writing a comment or reply. It receives a ReplyDraft through
 * the static sharedReplyHelper that start or startForResult sets before launching; the draft
 * supplies the hint and any saved text, and a "content" extra overrides that text. Submitting with
 * a draft sends through it and finishes with RESULT_OK once the response succeeds. Without a
 * draft, the typed text is returned as the result. Back and taps outside the input finish with
 * RESULT_CANCELED.
 */
package club.cynotor.app.ui.content_show;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;

public class ActivityDoComment extends ToolbarActivity implements View.OnClickListener, ApiCallbacks.ResponseCallback {

    /**
     * Static hand-off set by start and startForResult. onDestroy clears it, except on a
     * configuration change or once a newer editor has taken it over.
     */
    public static ReplyDraft sharedReplyHelper =null;

    /**
     * The draft this instance took over in onCreate; onDestroy compares it with the static to see
     * whether a newer editor replaced it.
     */
    private ReplyDraft ownReplyHelper;

    private EditText contentInput;
    private String draftContent;
    /**
     * Blocks repeated submits while a send is in flight; onResponse clears it.
     */
    private boolean submitting=false;

    @Override
    protected boolean shouldShowToolbar(){
        return false;
    }

    @Override
    public void finish(){
        super.finish();
        // Suppresses the close animation, matching the zero transition used when launching.
        overridePendingTransition(0,0);
    }

    /**
     * Hides the status bar, and on Lollipop and later also makes it transparent; onClick
     * re-applies this on every tap.
     */
    @Override
    protected void onInitViews(){
        final View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }else{
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed(){
        Intent data = new Intent();
        String inputedContent = contentInput.getText().toString().trim();
        if(sharedReplyHelper != null){
            // Text goes back only when a draft exists, has no reply target, and the text differs
            // from its label. For example, label "Say something" with typed "hi" returns "hi";
            // without a draft nothing is returned.
            if(sharedReplyHelper.reply == null && !inputedContent.equals(sharedReplyHelper.label)){
                data.putExtra("content",inputedContent);
            }
        }
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    public void onClick(View v){
        onInitViews();
        // Every view other than the submit button, including the root content view registered in
        // onCreate, acts as back, so a tap outside the input closes the editor.
        int id = v.getId();
        if(id == R.id.bn_submit){
            submitComment();
        }else{
            onBackPressed();
        }
    }

    /**
     * The static must be set before launching, because onCreate reads it.
     */
    public static void start(Activity host,ReplyDraft helper){
        sharedReplyHelper = helper;
        host.startActivity(new Intent(host,ActivityDoComment.class));
        host.overridePendingTransition(0,0);
    }

    public static void startForResult(Activity host,int requestCode,String content,ReplyDraft helper){
        sharedReplyHelper = helper;
        Intent intent = new Intent(host, ActivityDoComment.class);
        // This extra becomes the initial text and takes precedence over the draft's own content.
        intent.putExtra("content",content);
        host.startActivityForResult(intent, requestCode);
        host.overridePendingTransition(0,0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_comment);
        getContentView().setOnClickListener(this);
        getRootView().setBackgroundColor(Color.TRANSPARENT);
        // The draft's label overrides the hint extra, and the draft's content is the initial text
        // unless extras are present. Whenever the intent carries extras, draftContent is replaced
        // by the content extra, even when that extra is null.
        String hint = getIntent().getStringExtra("hint");
        if(sharedReplyHelper != null){
            ownReplyHelper = sharedReplyHelper;
            hint = sharedReplyHelper.label;
            draftContent = sharedReplyHelper.content;
        }
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            draftContent = bundle.getString("content");
        }
        contentInput = (EditText)findViewById(R.id.edit_content);
        findViewById(R.id.bn_submit).setOnClickListener(this);
        if(hint != null){
            contentInput.setHint(hint);
        }
        if(!TextUtils.isEmpty(draftContent)){
            contentInput.setText(draftContent);
            // Places the cursor after the restored text.
            contentInput.setSelection(draftContent.length());
        }

        contentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the keyboard's send action or on an Enter key event.
                if ((actionId == EditorInfo.IME_ACTION_SEND) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    submitComment();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (!isChangingConfigurations() && ActivityDoComment.sharedReplyHelper == ownReplyHelper) {
            ActivityDoComment.sharedReplyHelper = null;
        }
    }

    private void submitComment(){
        // Text is trimmed, so whitespace-only input counts as empty and only shows a toast.
        String content = contentInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToastRes(R.string.toast_empty_comment_content);
            return;
        }
        if(submitting){
            return;
        }

        submitting = true;

        // With a draft, sending is asynchronous and the result arrives in onResponse. Without one,
        // the text is handed back to the caller at once.
        if(sharedReplyHelper !=null){
            showLoading();
            sharedReplyHelper.send(content, this);
        }else{

            Intent data = new Intent();
            data.putExtra("content",content);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onResponse(Response r){
        // A failed send keeps the editor open with its text, so the user can retry. On success an
        // empty "content" is returned alongside RESULT_OK.
        submitting = false;
        hideLoading();
        if(r.isSuccess()){

            Intent data = new Intent();
            data.putExtra("content","");
            setResult(RESULT_OK, data);
            finish();
        }else{
            showToast(r.getMessage());
        }
    }
}
