/*
 * A bottom-anchored share sheet that lays out one icon-and-label view per target code, up to three
 * per row, and reports either the chosen code or a cancel to an OnShareListener. setTargets must
 * be called before the dialog is first shown, because onCreate reads the targets array to build
 * the views. A tap on a target or on the cancel button reports to the listener and dismisses; a
 * back press or outside touch reports a cancel through onCancel. dismiss() does not fire the
 * cancel listener, so each close is reported once.
 */
package club.cynotor.app.core.ui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.core.R;
import club.cynotor.base.util.ScreenUtils;

import com.facebook.drawee.view.SimpleDraweeView;

public class ShareDialog extends AlertDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * Every target code that onCreate maps to an icon and label.
     */
    public static final int ALL_TARGETS[] = {1, 2, 3, 4, 5, 6};

    private LinearLayout firstRow;
    private LinearLayout secondRow;
    private LayoutInflater inflater;

    private OnShareListener listener;
    private int[] targets;

    public ShareDialog(Context ctx) {
        super(ctx, R.style.DialogTheme);
        setOnCancelListener(this);
    }

    /**
     * Width 0 with weight 1 makes the views in a row share its width equally; the target code is
     * boxed into the tag that onClick reads back.
     */
    private void addTargetView(int resId, int titleId, Integer target, ViewGroup container) {
        View v = inflater.inflate(R.layout.item_dlg_share_to, container, false);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.weight = 1;
        v.setLayoutParams(param);
        ((SimpleDraweeView) v.findViewById(R.id.icon)).setImageURI("res:///" + resId);
        ((TextView) v.findViewById(R.id.label_title)).setText(titleId);
        v.setTag(target);
        v.setOnClickListener(this);
        container.addView(v);
    }

    /**
     * Stores the listener and codes that onCreate and the callbacks use; shareContent is not
     * stored.
     */
    public void setTargets(int[] targets, Object shareContent, OnShareListener listener) {
        this.listener = listener;
        this.targets = targets;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onShareCancel();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bn_cancel) {
            listener.onShareCancel();
            dismiss();
            return;
        }

        // Only the cancel button and target views have this dialog as click listener, so any other
        // view reaching here is a target whose tag holds its code.
        int target = (Integer) v.getTag();
        listener.onShareTarget(target);
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because addTargetView inflates each target with it.
        inflater = LayoutInflater.from(getContext());

        View v = LayoutInflater.from(getContext())
                .inflate(R.layout.dlg_share_to, null);
        firstRow = (LinearLayout) v.findViewById(R.id.vg_container_1);
        secondRow = (LinearLayout) v.findViewById(R.id.vg_container_2);

        View cancel = v.findViewById(R.id.bn_cancel);
        cancel.setOnClickListener(this);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The row switch depends on the array index, not on how many views were added: for {1, 9,
        // 2, 3} the unknown 9 is skipped, the first row gets two views and code 3 at index 3 goes
        // to the second row.
        LinearLayout targetContainer = firstRow;
        for (int i = 0; i < targets.length; i++) {
            if (i == 3)
                targetContainer = secondRow;

            int resId;
            int titleId;
            switch (targets[i]) {
                case 1:
                    resId = R.mipmap.icon_share_to_wechat_session;
                    titleId = R.string.share_to_wechat_session;
                    break;
                case 2:
                    resId = R.mipmap.icon_share_to_wechat_time_line;
                    titleId = R.string.share_to_wechat_timeline;
                    break;
                case 3:
                    resId = R.mipmap.icon_share_to_qq_session;
                    titleId = R.string.share_to_qq_session;
                    break;
                case 4:
                    resId = R.mipmap.icon_share_to_qzone;
                    titleId = R.string.share_to_qzone;
                    break;
                case 5:
                    resId = R.mipmap.icon_share_to_weibo;
                    titleId = R.string.share_to_weibo;
                    break;
                case 6:
                    resId = R.mipmap.icon_share_to_link;
                    titleId = R.string.share_to_copy_link;
                    break;
                // Unknown codes get no view and are skipped.
                default:
                    continue;
            }

            addTargetView(resId, titleId, targets[i], targetContainer);
        }

        getWindow().setGravity(Gravity.BOTTOM);

        setContentView(v, new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(), -1));
    }

    public interface OnShareListener {
        public void onShareTarget(int target);

        public void onShareCancel();
    }
}
