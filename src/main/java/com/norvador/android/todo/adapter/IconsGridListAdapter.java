package com.norvador.android.todo.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Icon picker grid: one ImageView cell, about 43dp square, per drawable id, in the order given.
 * An id of 0 leaves its cell empty. Cells are not clickable, so the GridView's own item listener
 * gets the tap and maps the position back to the icon name.
 */
public class IconsGridListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Integer> drawableIds;

    public IconsGridListAdapter(Context context, ArrayList<Integer> drawableIds) {
        this.context = context;
        this.drawableIds = drawableIds;
    }

    @Override
    public int getCount() {
        return drawableIds.size();
    }

    @Override
    public Object getItem(int position) {
        return drawableIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43,
                    context.getResources().getDisplayMetrics());
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setClickable(false);
            imageView.setFocusable(false);
        }
        imageView.setImageResource(drawableIds.get(position));
        return imageView;
    }
}
