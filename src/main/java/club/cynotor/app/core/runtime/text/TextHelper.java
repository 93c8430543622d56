/*
 * TextHighlighter turns the view's text into a Spannable and installs LinkMovementMethod so taps
 * reach clickable spans. It then registers itself as a text watcher and scans once. After that,
 * each edit rescans the whole text in afterTextChanged. A scan drops the old LinkSpans, then adds
 * one per web-address match. Tapping a LinkSpan opens its address through Navigator, adding a
 * scheme when the match lacks one.
 */
package club.cynotor.app.core.runtime.text;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.ui.navigation.Navigator;

import java.util.regex.Matcher;

/**
 * Text helpers for the content screens.
 */
public class TextHelper {

    /**
     * Marks the web links in a TextView's text as tappable spans that open the link in the app's
     * web screen. highlight() hooks the view, so every text set afterwards is highlighted too.
     */
    public static class TextHighlighter implements TextWatcher {
        private final TextView textView;

        public TextHighlighter(TextView textView) {
            this.textView = textView;
        }

        public void highlight() {
            // Spannable text keeps the spans added in afterTextChanged.
            textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setLinkTextColor(textView.getResources().getColor(R.color.main_blue));
            // Removing first keeps a second highlight() call from registering the watcher twice.
            textView.removeTextChangedListener(this);
            textView.addTextChangedListener(this);
            // The cast holds because the text was just set with the SPANNABLE buffer type.
            markLinks((Spannable) textView.getText());
        }

        private void markLinks(Spannable text) {
            // Only LinkSpans are removed, so other spans survive and repeated scans never stack
            // duplicate links.
            for (LinkSpan old : text.getSpans(0, text.length(), LinkSpan.class)) {
                text.removeSpan(old);
            }
            Matcher m = Patterns.WEB_URL.matcher(text);
            while (m.find()) {
                text.setSpan(new LinkSpan(m.group()), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            markLinks(s);
        }
    }

    private static class LinkSpan extends ClickableSpan {
        private final String url;

        LinkSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            String link = url.startsWith("http") ? url : "http://" + url;
            Navigator.openUrl(widget.getContext(), link, true);
        }
    }
}
