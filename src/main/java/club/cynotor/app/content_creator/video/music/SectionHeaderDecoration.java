/*
 * Draws section headers for the music list as a RecyclerView decoration, asking a SectionProvider
 * for each adapter position's MusicSection. getItemOffsets opens a gap of headerHeight above each
 * row that starts a section. onDrawOver paints headers into those gaps, plus one floating header
 * at the top for the first visible row's section. That floating header is pushed up by a section's
 * last row as it scrolls out.
 */
package club.cynotor.app.content_creator.video.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import club.cynotor.app.content_creator.R;

/**
 * 歌曲列表分组绘制
 */
public class SectionHeaderDecoration extends RecyclerView.ItemDecoration {

    private Paint textPaint;

    private Paint backgroundPaint;

    private Rect textBounds = new Rect();

    private int headerHeight;

    private int textOffsetX;

    private SectionProvider sectionProvider;

    public SectionHeaderDecoration(Context context, SectionProvider provider) {
        this.sectionProvider = provider;

        headerHeight = context.getResources().getDimensionPixelOffset(R.dimen.music_header_height);
        float textSize = context.getResources().getDimensionPixelOffset(R.dimen.music_header_text_size);
        textOffsetX = context.getResources().getDimensionPixelOffset(R.dimen.music_header_text_offset_x);

        // The header is at least as tall as the text size, so the title fits.
        headerHeight = (int) Math.max(headerHeight, textSize);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(context.getResources().getColor(R.color.black_99));
        textPaint.setTextSize(textSize);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(context.getResources().getColor(R.color.background));
    }

    private void drawHeader(Canvas canvas, MusicSection section, int left, int top, int right, int bottom) {
        canvas.drawRect(left, top, right, bottom, backgroundPaint);
        String title = section.getTitle();
        if (!TextUtils.isEmpty(title)) {
            textPaint.getTextBounds(title, 0, title.length(), textBounds);
            // Centres the text's measured height in the header: with top 0, bottom 40 and text 20
            // pixels tall, the baseline is 40 - (40 - 20) * 0.5 = 30.
            float textBaseline = bottom - (bottom - top - textBounds.height()) * 0.5f;
            canvas.drawText(section.getTitle(), left + textOffsetX, textBaseline, textPaint);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // A null section from the provider gives the row no gap.
        int position = parent.getChildAdapterPosition(view);
        if (sectionProvider != null) {
            MusicSection section = sectionProvider.getSection(position);
            if (section != null && section.isHeader()) {
                outRect.top = headerHeight;
            } else {
                outRect.top = 0;
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (sectionProvider != null) {
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                MusicSection section = sectionProvider.getSection(position);
                if (section == null) {
                    continue;
                }
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();
                // Later rows draw their header into the gap above them; the first visible row
                // instead gets the floating header at the top padding.
                if (i != 0) {
                    if (section.isHeader()) {
                        int top = child.getTop() - headerHeight;
                        int bottom = child.getTop();
                        drawHeader(c, section, left, top, right, bottom);
                    }
                } else {
                    int top = parent.getPaddingTop();
                    // Holds the floating header's top edge; the header spans from it down to
                    // bottom + headerHeight.
                    int bottom;

                    if (section.isLastInSection()) {
                        // With top padding 0 and headerHeight 40, a last row with bottom 100 gives
                        // 60, clamped to 0 so the header stays pinned; bottom 30 gives -10, so the
                        // header is drawn from -10 to 30 and moves up with the row.
                        bottom = child.getBottom() - headerHeight;
                        // 分组最后一项滚出时，悬浮的头随之上移
                        if (bottom >= top) {
                            bottom = top;
                        }
                    } else {
                        bottom = top;
                    }
                    drawHeader(c, section, left, bottom, right, bottom + headerHeight);
                }
            }
        }
    }

    public interface SectionProvider {

        /**
         * Gives the section for an adapter position; a null result means no gap and no header for
         * that row.
         */
        MusicSection getSection(int position);
    }
}
