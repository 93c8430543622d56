/*
 * Tangram cell view that inflates the footer layout into itself and, when it would end above the
 * bottom of its parent, moves itself down so its bottom edge sits on the parent's bottom. Its
 * ITangramViewLifeCycle callbacks are empty, so it shows no data from the cell.
 */
package club.cynotor.app.ui.main.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import club.cynotor.app.R;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle;

public class FooterView extends LinearLayout implements ITangramViewLifeCycle {
    public static final int sItemType = 100007;
    public FooterView(Context context) {
        this(context, null);
    }

    public FooterView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public FooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.footer_item, this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Needs a parent to be attached. The parent's height is the lowest bottom edge the footer
        // is allowed to use.
        ViewGroup parent = (ViewGroup) getParent();
        int maxBottom = parent.getHeight();
        // Example: the parent is 800px high, the measured height is 60 and the given bottom is
        // 500. The footer is then laid out from top 740 to bottom 800. super.layout calls onLayout
        // again with b equal to the parent height, which takes the else branch, so the children
        // still get laid out.
        if (b < maxBottom) {
            super.layout(l, maxBottom - getMeasuredHeight(), r, maxBottom);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public void cellInited(BaseCell cell) {

    }

    @Override
    public void postBindView(BaseCell cell) {

    }

    @Override
    public void postUnBindView(BaseCell cell) {

    }
}
