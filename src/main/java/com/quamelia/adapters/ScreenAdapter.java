/*
 * Adapts a page's element list to a ListView, with one text row per element showing its title. The
 * list is held, not copied, and getItem hands back the ScreenElement itself, so click handlers can
 * pass it straight to handleEvent.
 */
package com.quamelia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamelia.R;
import com.quamelia.entity.ScreenElement;

import java.util.List;

/** Shows a page's elements by title; getItem(position) is the element. */
public class ScreenAdapter extends BaseAdapter {

    private final Context context;
    private final List<ScreenElement> screenElements;

    public ScreenAdapter(Context context, List<ScreenElement> screenElements) {
        this.context = context;
        this.screenElements = screenElements;
    }

    @Override
    public int getCount() {
        return screenElements.size();
    }

    @Override
    public Object getItem(int position) {
        return screenElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows come back as the TextView that simple_list_item_1 inflates, so the cast
        // holds.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            // The colour is set only on newly inflated rows; recycled rows keep the colour they
            // already have.
            view.setTextColor(context.getResources().getColor(R.color.list_view_text_color, null));
        }
        view.setText(screenElements.get(position).getTitle());
        return view;
    }
}
