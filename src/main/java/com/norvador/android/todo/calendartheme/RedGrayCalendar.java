/*
 * Supplies one fixed calendar look as constants for the Theme interface: drawable resource ids for
 * the headers, cells, navigation icons and event marks, colors parsed from hex strings, and
 * built-in sans-serif typefaces. Zero ids and false flags mark the parts this look leaves out.
 */
package com.norvador.android.todo.calendartheme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.norvador.android.todo.R;

public class RedGrayCalendar implements Theme {

	@Override
	public int getDayHeader() {
		return R.drawable.cream_brown_gradient_bg;
	}

	@Override
	public int getDateGridBackground() {
		// 0 is not a valid resource id; it goes with hasDateGridBackground returning false and
		// hasDateGridBackgroundColor returning true.
		return 0;
	}

	@Override
	public int getDateGridBackgroundColor() {
		// Color.parseColor turns a #RRGGBB string into an ARGB int with full alpha and throws
		// IllegalArgumentException on a malformed string, so every literal here must stay valid.
		return Color.parseColor("#FFFFFF");
	}

	@Override
	public int getHeaderBackground() {
		return R.drawable.red_gradient_bg;
	}

	@Override
	public int getHeaderColor() {
		return Color.parseColor("#FFFFFF");
	}

	@Override
	public int getDateGridCellBackground() {
		return R.drawable.list_selector_bg;
	}

	@Override
	public int getActiveDateGridCellBackground() {
		// Active cells use the same selector drawable as normal cells.
		return R.drawable.list_selector_bg;
	}

	@Override
	public int getDayColor() {
		return Color.parseColor("#B55507");
	}

	@Override
	public int getActiveDateFontColor() {
		return Color.parseColor("#0cc996");
	}

	@Override
	public int getTodayDateFontColor() {
		return Color.parseColor("#f23e26");
	}

	@Override
	public int getDateFontColor() {
		return Color.parseColor("#948E8E");
	}

	@Override
	public int getDisabledDateFontColor() {
		return Color.parseColor("#cecccc");
	}

	@Override
	public int getNextMonthIcon() {
		return R.drawable.next_icon_2;
	}

	@Override
	public int getPreviousMonthIcon() {
		return R.drawable.prev_icon_2;
	}

	@Override
	public Typeface getDayFontStyle(Context context) {
		// The context is not used because only built-in typefaces are returned; each call asks
		// Typeface.create again.
		return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	@Override
	public Typeface getDateFontStyle(Context context) {
		return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	}

	@Override
	public Typeface getMonthNameFontStyle(Context context) {
		return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	}

	@Override
	public boolean hasDateGridBackgroundColor() {
		return true;
	}

	@Override
	public boolean hasDateGridBackground() {
		return false;
	}

	@Override
	public boolean hasHook() {
		// Goes with getHookImage returning 0.
		return false;
	}

	@Override
	public int getHeaderFontSize() {
		return 0;
	}

	@Override
	public int getGridFontSize() {
		return 0;
	}

	@Override
	public int getSummaryBackground() {
		return 0;
	}

	@Override
	public int getHookImage() {
		return 0;
	}

	@Override
	public int getEventIndicator() {
		return R.drawable.red_mark;
	}

	@Override
	public int getPaidEventIndicator() {
		// The paid mark is the only one that differs; unpaid events reuse the default mark from
		// getEventIndicator.
		return R.drawable.green_mark;
	}

	@Override
	public int getUnPaidEventIndicator() {
		return R.drawable.red_mark;
	}

	@Override
	public boolean isFillEventIndicator() {
		return false;
	}

}
