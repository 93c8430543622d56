/*
 * An EditText that shows a clear icon in its right drawable slot only while it has focus and holds
 * text, and empties itself when that icon is tapped. The constructor picks the icon, sizes it,
 * hides it, and registers the view as its own focus and text listener. onFocusChange and
 * onTextChanged share the focused flag, so typing only toggles the icon while the field is
 * focused. setClearIconVisible swaps just the right slot and keeps the left, top and bottom
 * drawables.
 */
package club.cynotor.app.content_creator.controllers.label;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import club.cynotor.app.content_creator.R;

/**
 * define the label edit text
 */
public class LabelEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {

    /**
     * Kept even while hidden, because hiding sets the right slot to null and this is the only
     * reference left for showing it again.
     */
    private Drawable clearIcon;
    /**
     * Mirrors the last focus change, so onTextChanged does not show the icon on an unfocused
     * field.
     */
    private boolean focused;

    public LabelEditText(Context context) {
        this(context, null);
    }

    public LabelEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public LabelEditText(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        // Runs after super so that any right drawable set in the XML attributes can be reused as
        // the clear icon.
        setUpClearIcon();
    }

    private void setUpClearIcon() {
        // get the clear drawable
        clearIcon = getCompoundDrawables()[2];
        // Falls back to the ic_label_clear mipmap when the layout gives no right drawable.
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.mipmap.ic_label_clear);
        }

        // bounds at the intrinsic size
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        // hide by default
        setClearIconVisible(false);

        // focus changed listener
        setOnFocusChangeListener(this);

        // text changed listener
        addTextChangedListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // store the focus status
        this.focused = hasFocus;

        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // test and handle the click on the clear icon
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The right slot is non-null only while the icon is shown, so taps on a hidden icon
            // fall through to normal handling.
            if (getCompoundDrawables()[2] != null) {
                // the clear icon visible bounds
                boolean isInnerWidth = ((int) event.getX() > (getWidth() - getTotalPaddingRight()))
                        && ((int) event.getX() < (getWidth() - getPaddingRight()));

                // The icon is treated as vertically centred. For example, height 100 and icon 40
                // give iconTop 30, so y must lie strictly between 30 and 70; x must lie between
                // the start of the right padding area and the inner padding edge.
                int iconHeight = getCompoundDrawables()[2].getBounds().height();
                int iconTop = (getHeight() - iconHeight) / 2;

                boolean isInnerHeight = ((int) event.getY() > iconTop) && ((int) event.getY() < (iconTop + iconHeight));

                if (isInnerWidth && isInnerHeight) {
                    // clear action
                    setText("");
                    // Consuming the up event keeps super from also handling this tap, for example
                    // by moving the cursor.
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ignore
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // show the clear button if able
        if (focused) {
            // s already holds the new text here, so deleting the last character hides the icon.
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // ignore
    }

    /**
     * setCompoundDrawables draws with the bounds already on the drawable, which is why
     * setUpClearIcon sets them once up front.
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }
}
