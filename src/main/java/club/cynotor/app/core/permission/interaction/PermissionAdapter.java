/*
 * Feeds a list of permission items into a grid or list, one row per item showing its icon and
 * label. Rows are inflated once and reused through a ViewHolder kept in the view's tag. The two
 * colour setters apply to the whole adapter and trigger a redraw, so every visible row picks up
 * the new tint and text colour.
 */
package club.cynotor.app.core.permission.interaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import club.cynotor.app.core.R;

import java.util.List;

public class PermissionAdapter extends BaseAdapter {

    /**
     * Held as given; getCount and getView read it directly.
     */
    private List<PermissionItem> items;
    private LayoutInflater       inflater;
    private int                  highlightColor;
    private int                  iconColor;

    public PermissionAdapter(Context context, List<PermissionItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
        notifyDataSetChanged();
    }

    public void setIconColor(int color) {
        this.iconColor = color;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Reuses the holder stored in a recycled row's tag, so only new rows pay for inflation and
        // view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.permission_item_info, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bind(items.get(position));
        return convertView;
    }

    private class ViewHolder {

        ImageView icon;
        TextView  name;

        ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_permission_icon);
            name = (TextView) view.findViewById(R.id.tv_permission_name);
        }

        void bind(PermissionItem permissionItem) {

            // With the default iconColor of 0 all three offsets are 0 and the icon keeps its
            // colours. With pure red (255, 0, 0) the red channel of every pixel saturates.
            int red = Color.red(iconColor);
            int green = Color.green(iconColor);
            int blue = Color.blue(iconColor);

            // Shifts each channel of the icon by the icon color's components
            float[] cMatrix = new float[] {1, 0, 0, 0, red, 0, 1, 0, 0, green, 0, 0, 1, 0, blue, 0, 0, 0,
                    1, 1};
            // The matrix's last row also adds 1 to each pixel's alpha.
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cMatrix);
            icon.setColorFilter(filter);
            icon.setImageResource(permissionItem.iconRes);

            // A value of 0 keeps the layout's text colour, so fully transparent black cannot serve
            // as a highlight.
            if (highlightColor != 0) {
                name.setTextColor(highlightColor);
            }
            name.setText(permissionItem.label);
        }

    }
}
