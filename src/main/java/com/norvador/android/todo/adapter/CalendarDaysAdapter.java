/*
 * Supplies the seven weekday header cells of the calendar grid, Sunday first, each styled from the
 * calendar theme loaded once at construction. The position indexes straight into weekdays, so
 * getCount, getItem and getView all rely on the same seven-entry array.
 */
package com.norvador.android.todo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.R;
import com.norvador.android.todo.calendartheme.Theme;

public class CalendarDaysAdapter extends BaseAdapter {
    private static final String tag = "GridCellAdapter";
    private static final int DAY_OFFSET = 1;
    /**
     * Sunday comes first, matching the date grid, where DAY_OF_WEEK 1 gives zero leading cells.
     */
    private final String[] weekdays = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private final Context mContext;
    Theme calendarTheme;

    // Constructor
    public CalendarDaysAdapter(Context context, int textViewResourceId) {
        super();
        this.mContext = context;

        calendarTheme = Preferences.getCalendarTheme(mContext);
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.day_gridcell, parent,
                    false);
        }

        // Get a reference to the Day gridcell
        TextView gridcell = (TextView) convertView.findViewById(R.id.day);

        // Set the Day GridCell
        gridcell.setText(weekdays[position]);

        // setTextSize(float) uses scaled pixels, so 15 follows the user's font scale.
        gridcell.setTextSize(15);
        gridcell.setTextColor(calendarTheme.getDayColor());

        if (calendarTheme.getDayFontStyle(mContext) != null) {
            gridcell.setTypeface(calendarTheme.getDayFontStyle(mContext));
        }

        // Both the text view and the cell root get the header drawable, so it covers the whole
        // cell.
        gridcell.setBackgroundResource(calendarTheme.getDayHeader());
        convertView.setBackgroundResource(calendarTheme.getDayHeader());

        return convertView;
    }

    @Override
    public int getCount() {
        return weekdays.length;
    }

    @Override
    public Object getItem(int position) {
        return weekdays[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
