/*
 * Wraps a subclass layout in a shared shell layout and can add a toolbar above it. onCreate
 * installs activity_shell_base, and every setContentView overload ends in the three-argument
 * version, which adds the content view to the root FrameLayout and, when shouldShowToolbar allows,
 * a Toolbar added after it. Subclasses shape the toolbar and its layout by overriding the
 * protected hooks: visibility, background color, logo, back navigation and whether content
 * overlaps the toolbar. The class also keeps one reusable WaitingDialog for loading states and
 * static helpers for toasts, styled dialogs and the login prompt. Its lifecycle methods report
 * page start and end to analytics on resume and pause, and on destroy clear the dialog, queued
 * handler work and cached images.
 */
package club.cynotor.app.core.ui.base;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import club.cynotor.app.core.R;
import club.cynotor.app.core.user.AccountManager;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.core.ui.widget.dialog.WaitingDialog;
import club.cynotor.base.AppContext;
import club.cynotor.base.callback.Callback;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;

public class ToolbarActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {
    /**
     * Shared main-thread handler; onDestroy removes only callbacks and messages posted with this
     * activity as their token, so per-activity work must use the activity as token to be dropped.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stays null until setContentView runs with shouldShowToolbar true, which is why
     * onTitleChanged checks it.
     */
    private Toolbar toolbar;

    /**
     * Reused by every showLoadingDialog call; hideLoading dismisses and nulls it, so the next show
     * builds a fresh dialog.
     */
    protected WaitingDialog loadingDialog;

    private LinkedList<Uri> pendingImageUris = null;


    /**
     * Callers chain title, content and buttons onto this builder; only the positive, negative and
     * neutral button colors are preset.
     */
    public static MaterialDialog.Builder createDialogBuilder(Context ctx) {
        return new MaterialDialog.Builder(ctx)
                .positiveColorRes(R.color.dlg_positive_color)
                .negativeColorRes(R.color.dlg_positive_negative_color)
                .neutralColorRes(R.color.dlg_positive_neutral_color);
    }

    public static void showToastShort(String txt) {
        Toast.makeText(AppContext.getContext(), txt, Toast.LENGTH_SHORT).show();
    }

    public static void showToastShortRes(int txt) {
        Toast.makeText(AppContext.getContext(), txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns without waiting for the user: false comes back at once even while the login dialog
     * is showing, and if getTopActivity returns null no dialog appears at all.
     */
    public static boolean isLoggedInOrPrompt() {
        if (AccountManager.getInstance().isLoggedIn()) {
            return true;
        } else {
            final Activity activity = getTopActivity();
            if (activity != null) {
                createDialogBuilder(activity)
                        .title(R.string.dlg_need_login_title)
                        .content(R.string.dlg_need_login_content)
                        .positiveText(R.string.login)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                // Uses the captured top activity, not this class, to start the
                                // auth screen.
                                activity.startActivity(Navigator.getAuthIntent(activity));
                            }
                        })
                        .show();
            }

            return false;
        }
    }


    protected Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Finds the view that setContentView tagged with content_view, so this returns null before any
     * content is set.
     */
    protected View getContentView() {
        return findViewById(R.id.content_view);
    }

    /**
     * With the default false, setContentView pushes content down by the toolbar height; returning
     * true lets content start under the toolbar.
     */
    protected boolean isContentOverlapToolbar() {
        return false;
    }

    public FrameLayout getRootView() {
        return (FrameLayout) findViewById(R.id.root_view);
    }

    protected int getToolbarBackgroundColor() {
        return Color.WHITE;
    }

    /**
     * Not cancelable by back or by touching outside, and has no cancel listener.
     */
    public void showLoading() {
        showLoadingDialog(false, null);
    }

    public void hideLoading() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Back press cancels the dialog and then calls callback.onDone, so callback must be non-null
     * by then.
     */
    public void showCancelableLoading(final Callback callback) {
        showLoadingDialog(null, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onDone();
            }
        });
    }

    /**
     * The second argument feeds setCancelable, so it decides whether back can cancel the dialog;
     * touching outside never cancels it. Each call replaces the previous cancel listener.
     */
    public void showLoadingDialog(String msg, boolean canceledOnTouchOutside, DialogInterface.OnCancelListener onCancelListener) {
        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(this);
        }
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(canceledOnTouchOutside);
        loadingDialog.setOnCancelListener(onCancelListener);
        loadingDialog.show();
    }

    public void showLoadingDialog(boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        showLoadingDialog(null, cancelable, onCancelListener);
    }

    /**
     * Default back-arrow action; subclasses override to intercept it.
     */
    protected void onNavigationBack() {
        finish();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void copyToClipboard(String content) {
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(content);
    }

    protected boolean shouldShowToolbar() {
        return true;
    }

    protected boolean isLogoEnabled() {
        return false;
    }

    /**
     * Called from onCreate right after the shell layout is installed; the default does nothing.
     */
    protected void onInitViews() {

    }

    public void showToastRes(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass directly so the shell itself bypasses the overrides below;
        // root_view must exist before any subclass content is added.
        super.setContentView(R.layout.activity_shell_base);
        onInitViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing so it does not outlive the activity window.
        hideLoading();

        // Uses this activity as the token, clearing only the work posted with it.
        mainHandler.removeCallbacksAndMessages(this);

        // Evicts each recorded URI from Fresco's memory cache, then empties the list so a second
        // pass finds nothing.
        if (pendingImageUris != null && !pendingImageUris.isEmpty()) {
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            for (Uri uri : pendingImageUris) {
                imagePipeline.evictFromMemoryCache(uri);
            }
            pendingImageUris.clear();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returning false leaves the menu click unhandled; subclasses override to consume items.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The class name serves as the analytics page name, matching onPageStart in onResume.
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The toolbar is absent when shouldShowToolbar is false or before content is set.
        if (null != toolbar) {
            toolbar.setTitle(title);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates with no parent, so the root's XML layout params are dropped and the next
        // overload applies MATCH_PARENT on both axes.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        // root_view comes from the shell layout installed in onCreate, so this must not run before
        // onCreate.
        final FrameLayout rootView = (FrameLayout) findViewById(R.id.root_view);
        // Overwrites any id the view had so getContentView can find it.
        view.setId(R.id.content_view);
        if (shouldShowToolbar()) {
            toolbar = new Toolbar(this);

            FrameLayout.LayoutParams configParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.nav_height));

            // Content is added before the toolbar, so the FrameLayout draws the toolbar on top of
            // it.
            rootView.addView(view, layoutParams);
            rootView.addView(toolbar, configParams);

            // Making the toolbar the support action bar lets options menus and the activity title
            // apply to it.
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(getToolbarBackgroundColor());
            // View elevation exists only from Lollipop on; older devices get no shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setElevation(getResources().getDimensionPixelSize(R.dimen.tool_bar_shadow_elevation));
            }

            // Starts from the activity title; later title changes reach the toolbar through
            // onTitleChanged.
            toolbar.setTitle(getTitle());
            toolbar.setTitleTextColor(getResources().getColor(R.color.black_33));

            if (isBackNavigationEnabled()) {
                toolbar.setNavigationIcon(R.mipmap.icon_tool_bar_back_black);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNavigationBack();
                    }
                });
            }

            // Toolbar menu clicks go to onMenuItemClick, which subclasses override.
            toolbar.setOnMenuItemClickListener(this);

            if (isLogoEnabled()) {
                getToolbar().setLogo(R.mipmap.logo_nav_black);
            }

            // The cast requires FrameLayout.LayoutParams; other params types throw
            // ClassCastException. The top margin equals nav_height, the same height the toolbar
            // got.
            if (!isContentOverlapToolbar()) {
                ((FrameLayout.LayoutParams) layoutParams).topMargin  = getResources().getDimensionPixelSize(R.dimen.nav_height);
            }
        } else {
            rootView.addView(view, layoutParams);
        }
    }

    /**
     * Default true adds the back arrow, which calls onNavigationBack.
     */
    protected boolean isBackNavigationEnabled() { return true; }
}
