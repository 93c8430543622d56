// Stand-in for com.zhy.view.flowlayout.TagAdapter (the flowlayout library is not served): the tags' data and the
// view each tag is drawn with.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class TagAdapter<T> {
    private final List<T> data;

    public TagAdapter(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
    }

    int getCount() {
        return data.size();
    }

    T getItem(int position) {
        return data.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);
}
