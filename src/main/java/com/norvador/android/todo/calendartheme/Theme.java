package com.norvador.android.todo.calendartheme;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Look of one calendar. Drawable getters return resource ids and color getters return packed ARGB
 * ints, as RedGrayCalendar shows.
 */
public interface Theme {

	public int getDayHeader();
	public int getDateGridBackground();
	public int getDateGridBackgroundColor();
	public int getHeaderBackground();
	public int getDateGridCellBackground();
	public int getActiveDateGridCellBackground();
	
	/** Returns the top (mo, tu, wed..) text color */
	public int getDayColor();
	
	/** Returns the active date's text color */
	public int getActiveDateFontColor();

	/** Returns the today date text color */
	public int getTodayDateFontColor();

	/** Returns the default date text color */
	public int getDateFontColor();

	/** Returns the disabled date text color */
	public int getDisabledDateFontColor();

	/** Returns the color of header i.e., month and year text color */
	public int getHeaderColor();
	
	/** Returns the drawable for next month navigation icon */
	public int getNextMonthIcon();

	/** Returns the drawable for prev month navigation icon */
	public int getPreviousMonthIcon();

	/**
	 * RedGrayCalendar ignores the context and returns built-in sans-serif faces.
	 */
	public Typeface getDayFontStyle(Context context);
	public Typeface getDateFontStyle(Context context);
	public Typeface getMonthNameFontStyle(Context context);

	/**
	 * Each has* flag tells whether the matching getter holds a value. RedGrayCalendar returns 0
	 * where its flag is false.
	 */
	public boolean hasDateGridBackgroundColor();
	public boolean hasDateGridBackground();
	public boolean hasHook();

	public int getHeaderFontSize();
	public int getGridFontSize();
	
	public int getSummaryBackground();
	
	public int getEventIndicator();
	public int getPaidEventIndicator();
	public int getUnPaidEventIndicator();
	
	public boolean isFillEventIndicator();

	public int getHookImage();

}
