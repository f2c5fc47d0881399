/*
 * Supplies the day cells of a month calendar grid and marks the days that have tasks. The
 * constructor first builds the cell list, then reads its first and last cells to bound a task
 * query, and folds each returned task into one status per day in dayStatuses before closing the
 * cursor. Each cell is stored as a dash-joined string of day, cell kind, month and year, and
 * getView splits that string again to pick text colors, the selected-day highlight and the paid or
 * unpaid indicator. Colors, backgrounds and fonts come from the calendar theme loaded once in the
 * constructor.
 */
package com.norvador.android.todo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvador.android.todo.Preferences;
import com.norvador.android.todo.R;
import com.norvador.android.todo.TasksListView;
import com.norvador.android.todo.Utils;
import com.norvador.android.todo.calendartheme.Theme;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.TaskOM;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class CalendarDateAdapter extends BaseAdapter {
    private static final String tag = "GridCellAdapter";
    /**
     * Used three ways: the GregorianCalendar is set to day 1, DAY_OF_WEEK (Sunday is 1) becomes a
     * zero-based column, and next-month padding is numbered from 1 rather than 0.
     */
    private static final int DAY_OFFSET = 1;
    private final String[] weekdays = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * Indexed by the zero-based Calendar month; February holds 28 here, and buildCalendar adds the
     * leap day.
     */
    private final int[] daysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private final Context mContext;
    /**
     * Grid cells in display order, each "day-kind-month-year"; getItem, getView and the
     * constructor's date range all parse this format.
     */
    private final List<String> list;
    private int currentDayOfMonth;
    private int currentWeekDay;
    // Days in Current Month
    private int daysInMonth;
    /**
     * Day of month to highlight; it is only compared against cells of kind "2", so padding days
     * with the same number are never highlighted.
     */
    private int selectedDate;
    /**
     * Maps a day's serialized midnight date to a single task status; it is filled in the
     * constructor and read by getView.
     */
    private final HashMap<Long, Integer> dayStatuses;
    private DateSerializer today;
    Theme calendarTheme;
    Cursor eventCursor;

    // Constructor
    public CalendarDateAdapter(Context context, int textViewResourceId, int month, int year, int day) {
        super();
        this.mContext = context;
        this.list = new ArrayList<String>();
        this.dayStatuses = new HashMap<Long, Integer>();

        Calendar calendar = Calendar.getInstance();
        setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
        setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK));

        selectedDate = day;
        today = new DateSerializer();
        // Build Calendar
        buildCalendar(month, year);
        calendarTheme = Preferences.getCalendarTheme(mContext);
        // Find the events within the displayed date range

        String[] firstDate = list.get(0).split("-");
        int fDay = Integer.parseInt(firstDate[0]);
        int fMonth = Integer.parseInt(firstDate[2]);
        int fYear = Integer.parseInt(firstDate[3]);
        DateSerializer firstDateObj = new DateSerializer(fYear, fMonth, fDay, 0, 0);

        String[] lastDate = list.get(list.size() - 1).split("-");
        int lDay = Integer.parseInt(lastDate[0]);
        int lMonth = Integer.parseInt(lastDate[2]);
        int lYear = Integer.parseInt(lastDate[3]);
        DateSerializer lastDateObj = new DateSerializer(lYear, lMonth, lDay, 23, 59);

        // The IS NULL test is needed because in SQL a NULL compared with != yields NULL, which
        // would drop unmarked rows. Both date bounds are inclusive.
        String filter = " ( is_mark_deleted IS NULL  OR is_mark_deleted != " + Utils.IS_DELETED
                + " )  AND task_date >= " + firstDateObj.getSerializedDate()
                + " AND task_date <= " + lastDateObj.getSerializedDate();

        boolean hideCompleted = Preferences.getIsHideCompleted(context);

        if (hideCompleted) {
            // Completed is the status getView draws with the paid indicator.
            filter += " AND status != " + Utils.TASK_STATE_COMPLETED;
        }

        // Rows come back in the user's sort order, and that order decides which status each day
        // keeps below.
        eventCursor = context.getContentResolver().query(
                TaskOM.CONTENT_URI, TasksListView.PROJECTION,
                filter,
                null, Preferences.getSortBy(mContext));

        if (eventCursor != null) {
            while (eventCursor.moveToNext()) {
                long date = eventCursor.getLong(eventCursor.getColumnIndex("task_date"));
                DateSerializer dateSer = new DateSerializer(date);
                // Zeroing the time makes every task on one day map to the same key that getView
                // builds with hour 0 and minute 0.
                dateSer.setHours(0);
                dateSer.setMinutes(0);
                long serializedDate = dateSer.getSerializedDate();
                int status = eventCursor.getInt(eventCursor.getColumnIndex("status"));

                // A day keeps the first status it sees, except that a stored status of 0 is
                // replaced by the next one. For example, statuses 0 then 3 leave 3, and statuses 3
                // then 0 also leave 3.
                if (dayStatuses.containsKey(serializedDate)) {
                    if (dayStatuses.get(serializedDate) == 0) {
                        dayStatuses.put(serializedDate, status);
                    }
                } else {
                    dayStatuses.put(serializedDate, status);
                }
            }
        }
        // The cursor is fully read above. After this, getView depends only on dayStatuses.
        try {
            if (eventCursor != null) {
                eventCursor.close();
            }
        } catch (Exception e) {

        }
    }

    private String getWeekDayAsString(int i) {
        return weekdays[i];
    }

    private int getNumberOfDaysOfMonth(int i) {
        return daysOfMonth[i];
    }

    @Override
    public String getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Builds the grid cells of the month, padded with days of the previous and next month
     *
     * @param month
     * @param year
     */
    private void buildCalendar(int month, int year) {
        // Taken from the table; a leap-year February gets its extra day further down.
        daysInMonth = getNumberOfDaysOfMonth(month);
        GregorianCalendar cal = new GregorianCalendar(year, month, DAY_OFFSET);

        int prevMonth = 0;
        int daysInPrevMonth = 0;
        int nextYear = 0;
        int previousYear = 0;
        int nextMonth = 0;

        // Only December and January cross a year. For month 11 in year Y, the next cells are month
        // 0 of Y+1. For month 0 in year Y, the previous cells are month 11 of Y-1 and the next
        // cells are month 1 of Y.
        if (month == Calendar.DECEMBER) {
            prevMonth = month - 1;
            daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
            nextMonth = Calendar.JANUARY;
            nextYear = year + 1;
            previousYear = year;
        } else if (month == Calendar.JANUARY) {
            prevMonth = Calendar.DECEMBER;
            daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
            nextMonth = Calendar.FEBRUARY;
            previousYear = year - 1;
            nextYear = year;
        } else {
            prevMonth = month - 1;
            nextYear = year;
            previousYear = year;
            nextMonth = month + 1;
            daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
        }

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so firstDay is the number of leading
        // previous-month cells. A month starting on Wednesday (4) gets 3.
        int firstDay = cal.get(GregorianCalendar.DAY_OF_WEEK) - DAY_OFFSET;

        // Leap year
        if (cal.isLeapYear(cal.get(GregorianCalendar.YEAR)))
            if (month == Calendar.FEBRUARY) {
                ++daysInMonth;
            }
        // A leap-year February as previous month has 29 days
        if (prevMonth == Calendar.FEBRUARY && cal.isLeapYear(previousYear)) {
            ++daysInPrevMonth;
        }
        // Days of the previous month
        for (int i = 0; i < firstDay; i++) {
            // Adds the last firstDay days of the previous month in ascending order. With 31 days
            // and firstDay 3, the cells are 29, 30 and 31.
            list.add(String.valueOf((daysInPrevMonth - firstDay + 1) + i)
                    + "-" + Utils.CALENDAR_PREVIOUS_MONTH_DAY + "-" + prevMonth + "-" + previousYear);
        }

        // Current Month Days
        for (int i = 1; i <= daysInMonth; i++) {
            list.add(String.valueOf(i) + "-" + Utils.CALENDAR_PRESENT_MONTH_DAY + "-" + month + "-" + year);
        }

        // Days of the next month, filling up the last week
        for (int i = 0; i < (list.size()) % 7; i++) {
            // Padding days count up from 1 and carry nextMonth and nextYear, which already account
            // for the December rollover.
            list.add(String.valueOf(i + DAY_OFFSET) + "-" + Utils.CALENDAR_NEXT_MONTH_DAY + "-" + nextMonth
                    + "-" + nextYear);
        }
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.date_gridcell, parent,
                    false);
        }

        // Get a reference to the Day gridcell
        TextView gridcell = (TextView) convertView.findViewById(R.id.day);

        ImageView eventIndicator = (ImageView) convertView.findViewById(R.id.event_indicator);

        // Same four-field layout as buildCalendar writes; index 1 is the cell kind.
        String[] cellParts = list.get(position).split("-");

        int theday = Integer.parseInt(cellParts[0]);
        int themonth = Integer.parseInt(cellParts[2]);
        int theyear = Integer.parseInt(cellParts[3]);

        // Set the Day GridCell
        gridcell.bringToFront();
        gridcell.setText("" + theday);

        // A recycled view keeps the previous cell's background, color and indicator, so these are
        // reset on every bind before this cell's own state is applied.
        convertView.setBackgroundResource(calendarTheme.getDateGridCellBackground());
        eventIndicator.setVisibility(View.VISIBLE);

        if (today.getYear() == theyear && today.getMonth() == themonth && today.getDay() == theday) {
            gridcell.setTextColor(calendarTheme.getTodayDateFontColor());
        } else {
            gridcell.setTextColor(calendarTheme.getDateFontColor());
        }

        if (calendarTheme.getDateFontStyle(mContext) != null) {
            gridcell.setTypeface(calendarTheme.getDateFontStyle(mContext));
        }

        boolean isSelectedDay = false;
        // Set the color of the intended day in the month
        if (cellParts[1].equals("2")) {
            convertView.setTag(theday + "-" + themonth + "-" + theyear);
            // Highlight the selected day
            if (theday == selectedDate) {
                isSelectedDay = true;
                gridcell.setTextColor(calendarTheme.getActiveDateFontColor());
                convertView.setBackgroundResource(calendarTheme.getActiveDateGridCellBackground());
                if (calendarTheme.isFillEventIndicator()) {
                    eventIndicator.setVisibility(View.GONE);
                }
            }
        }

        // Kinds "1" and "4" get the disabled color, which overrides any today color set above.
        // Every branch tags the view with "day-month-year".
        if (!cellParts[1].equals("1") && !cellParts[1].equals("4")) {
            convertView.setTag(theday + "-" + themonth + "-" + theyear);
        } else {
            gridcell.setTextColor(calendarTheme.getDisabledDateFontColor());
            convertView.setTag(theday + "-" + themonth + "-" + theyear);
        }

        int indicatorColor = 0;

        // Built with hour and minute 0, the same way as the constructor's keys, so lookups match.
        DateSerializer cellDate = new DateSerializer(theyear, themonth, theday, 0, 0);
        // Completed selects the paid indicator. Every other status, including 0, selects the unpaid
        // one.
        if (dayStatuses.containsKey(cellDate.getSerializedDate())) {
            // Only a completed status selects the paid indicator; any other stored status selects
            // the unpaid one.
            if (dayStatuses.get(cellDate.getSerializedDate()) == Utils.TASK_STATE_COMPLETED) {
                indicatorColor = calendarTheme.getPaidEventIndicator();
            } else {
                indicatorColor = calendarTheme.getUnPaidEventIndicator();
            }

            // In fill mode the whole cell background takes the indicator color, except on the
            // selected day, which keeps its active background. Otherwise only the small indicator
            // view is colored.
            if (calendarTheme.isFillEventIndicator()) {
                if (!isSelectedDay) {
                    convertView.setBackgroundResource(indicatorColor);
                }
            } else {
                eventIndicator.setBackgroundResource(indicatorColor);
            }

        } else {
            // Resource 0 clears an indicator left over from a recycled view.
            eventIndicator.setBackgroundResource(0);
        }
        return convertView;
    }

    public int getCurrentDayOfMonth() {
        return currentDayOfMonth;
    }

    private void setCurrentDayOfMonth(int currentDayOfMonth) {
        this.currentDayOfMonth = currentDayOfMonth;
    }

    public void setCurrentWeekDay(int currentWeekDay) {
        this.currentWeekDay = currentWeekDay;
    }

    public int getCurrentWeekDay() {
        return currentWeekDay;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, since cells have no other identity.
        return position;
    }
}
