/*
 * Wraps a single Calendar in the default time zone and converts dates between picker widgets,
 * separate field values, epoch milliseconds and a text form. Every constructor except the one that
 * takes milliseconds zeroes seconds and milliseconds, so equal picker settings give equal
 * getSerializedDate values. The setters change that Calendar in place.
 */
package com.norvador.android.todo.db;

import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateSerializer 
{

	/**
	 * This is the only state: constructors and setters write it, and every getter reads it.
	 */
	private Calendar mDate;

	/**
	 * The current time, truncated to the whole minute.
	 */
	public DateSerializer()
	{
		mDate = Calendar.getInstance();
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Rebuilds a value from getSerializedDate, keeping its seconds and milliseconds unchanged.
	 */
	public DateSerializer(long serializedDateTime)
	{
		mDate = Calendar.getInstance();
		mDate.setTimeInMillis(serializedDateTime);
	}

	/**
	 * Midnight at the start of the picked day.
	 */
	public DateSerializer(DatePicker datePicker)
	{
		mDate = Calendar.getInstance();
		mDate.set(Calendar.YEAR, datePicker.getYear());
		mDate.set(Calendar.MONTH, datePicker.getMonth());
		mDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		mDate.set(Calendar.HOUR_OF_DAY, 0);
		mDate.set(Calendar.MINUTE, 0);
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * The hour is 24-hour, as TimePicker.getCurrentHour returns it.
	 */
	public DateSerializer(DatePicker datePicker, TimePicker timePicker)
	{
		this();
		mDate.set(Calendar.YEAR, datePicker.getYear());
		mDate.set(Calendar.MONTH, datePicker.getMonth());
		mDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		mDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		mDate.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * month is zero-based, as Calendar.MONTH expects, and hour runs from 0 to 23. Because Calendar
	 * is lenient by default, out-of-range values roll over: month 12 becomes month 0 of year + 1.
	 */
	public DateSerializer(int year, int month, int day, int hour, int min)
	{
		this();
		mDate.set(Calendar.YEAR, year);
		mDate.set(Calendar.MONTH, month);
		mDate.set(Calendar.DAY_OF_MONTH, day);
		mDate.set(Calendar.HOUR_OF_DAY, hour);

		mDate.set(Calendar.MINUTE, min);
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);

	}

	public long getSerializedDate()
	{
		return mDate.getTimeInMillis();
	}

	/**
	 * Zero-pads each part to two digits, so hour 9 and minute 7 print as "09:07". The month is
	 * getMonth() + 1, so January prints as "01".
	 */
	public String getStringDate() 
	{
		String month = (getMonth() + 1) + "";
		if(month.length()==1)
		{
			month = '0' + month;
		}

		String date = getDay() + "";
		if(date.length()==1)
		{
			date = '0' + date;
		} 
		String hour = getHours() + "";
		if(hour.length()==1)
		{
			hour = '0' + hour;
		}
		String min = getMinutes() + "";
		if(min.length()==1)
		{
			min = '0' + min;
		}
		String sec = getSeconds() + "";
		if(sec.length()==1)
		{
			sec = '0' + sec;
		}

		// Layout is year-month-day hour:minute:second. For example, hour 9, minute 7 and second 0
		// end the string with 09:07:00.
		return getYear() + "-" + 
				month + "-" +  
				date + " " + 
				hour + ":" + 
				min + ":" + 
				sec;
	}

	public int getYear() 
	{
		return mDate.get(Calendar.YEAR);
	}

	public void setYear(int year)
	{
		mDate.set(Calendar.YEAR, year);
	}

	/**
	 * Zero-based as Calendar.MONTH stores it, so 0 is January; getStringDate adds 1 before
	 * printing.
	 */
	public int getMonth() 
	{
		return mDate.get(Calendar.MONTH);
	}

	public void setMonth(int month)
	{
		mDate.set(Calendar.MONTH, month);
	}

	public int getDay() 
	{
		return mDate.get(Calendar.DAY_OF_MONTH);
	}

	public void setDay(int day)
	{
		mDate.set(Calendar.DAY_OF_MONTH, day);
	}

	public int getHours() 
	{
		return mDate.get(Calendar.HOUR_OF_DAY);
	}

	public void setHours(int hour)
	{
		mDate.set(Calendar.HOUR_OF_DAY, hour);
	}

	public int getMinutes() 
	{
		return mDate.get(Calendar.MINUTE);
	}

	public void setMinutes(int min)
	{
		mDate.set(Calendar.MINUTE, min);
	}

	/**
	 * Seconds are set only by the constructors; the millisecond constructor can give a nonzero
	 * value here.
	 */
	public int getSeconds() 
	{
		return mDate.get(Calendar.SECOND);
	}
}
