/*
 * Collects the app's shared constants and static helpers for dates, reminders, recurring tasks,
 * dialogs and text export. calculateNextPaymentDate turns a repeat code and a date into the next
 * occurrence. addNewRecursiveTasks calls it in a loop, inserting one task row per due occurrence
 * through the ContentResolver, then writes the following occurrence back onto the recurring master
 * row. calculateReminderDate maps each master's REMINDER_BEFORE_* code onto the reminder time of
 * every inserted row. setAlarm later reads the tasks table for the earliest future reminder or
 * snooze and passes its hour and minute to AlarmScheduler. The static IS_RECURSIVE_ADDING_RUNNING
 * flag makes a second call to addNewRecursiveTasks return at once while a pass is running.
 */
package com.norvador.android.todo;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvador.android.todo.billing.InAppPurchase;
import com.norvador.android.todo.db.DateSerializer;
import com.norvador.android.todo.db.RecursiveTaskOM;
import com.norvador.android.todo.db.TaskOM;
import com.norvador.android.todo.reminder.AlarmScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Holds only static members and keeps no instance state; among the shown methods only
 * addNewRecursiveTasks writes a field, the IS_RECURSIVE_ADDING_RUNNING flag.
 */
public class Utils {

    public static final String ALERT_MESSAGE            = "alert_message";
    public static final String TASK_ID_CSV              = "task_id_csv";
    public static final String SELECT_LIST_ITEM         = "select_item";


    public static final int REMIND_NO                   = 0;
    public static final int REMIND_YES                  = 1;

    /**
     * Task status codes; addNewRecursiveTasks copies a master's status column unchanged into every
     * instance it creates.
     */
    public static final int TASK_STATE_NOT_STARTED      = 0;
    public static final int TASK_STATE_UNDER_PROGRESS   = 1;
    public static final int TASK_STATE_COMPLETED        = 2;

    /**
     * Each colour is parsed once, when the class loads; Color.parseColor throws
     * IllegalArgumentException on a malformed string, which would fail class initialisation, so an
     * edited value must stay a valid "#RRGGBB" or "#AARRGGBB" string.
     */
    public static final int TASK_STATE_UNDER_PROGRESS_COLOR    = Color.parseColor("#3195f9");
    public static final int TASK_STATE_COMPLETED_COLOR         = Color.parseColor("#27AE60");
    public static final int TASK_STARRED_COLOR                 = Color.parseColor("#f1c40f");
    public static final int PARENT_SELECTED_COLOR              = Color.parseColor("#3366cc");
    public static final int REMINDER_COLOR                     = Color.parseColor("#e54132");
    public static final int LOCATION_SELECTED_COLOR            = Color.parseColor("#2c73c9");
    public static final int CONTACT_SELECTED_COLOR             = Color.parseColor("#20a3b5");
    public static final int PRICE_SELECTED_COLOR               = Color.parseColor("#00b274");
    public static final int DUE_DATE_COLOR                     = Color.parseColor("#bc4ad3");
    public static final int REPEAT_COLOR                       = Color.parseColor("#dd7e08");
    public static final int END_DATE_COLOR                     = Color.parseColor("#f2c72b");
    public static final int IMAGE_SELECTED_COLOR               = Color.parseColor("#628ab2");
    public static final int COMMENT_COLOR                      = Color.parseColor("#32d1b3");
    public static final int NO_DETAILS_COLOR                   = Color.parseColor("#6b6b6b");

    /**
     * Soft-delete markers. IS_DELETED is concatenated into the selection in addNewRecursiveTasks,
     * so masters whose is_mark_deleted equals it are skipped, and NULL or any other value counts
     * as live. These fields are not final, so a runtime change alters that query.
     */
    public  static  int IS_DELETED              =   1;
    public  static  int IS_NOT_DELETED          =   0;


    public static final int TASK_STARRED_NO             = 0;
    public static final int TASK_STARRED_YES            = 1;

    public static final int TEMPLATE_REQUEST            = 1846;
    public static final int TEMPLATE_RESPONSE           = 1848;

    public static final String TEMPLATE_ID = "template_id";

    public static final int CALC_REQUEST            = 1888;
    public static final int CALC_RESPONSE           = 1889;

    public static final String NOTIFICATION_ID = "notificaion_id";

    public static final String CALC_VALUE = "value";
    public static final String CALC_FROM_AMOUNT = "from_amount";
    public static final String CALC_TO_AMOUNT = "to_amount";


    public static String COPY_FROM_BILL = "event_id";
    public static String CALC_FROM_PAYMENT = "calc_call";


    public static final String CHART_TITLE  = "title";
    public static final String CHART_DATA   = "chart_data";

    public static final String BAR_CHART_TITLE  = "bar_title";
    public static final String BAR_CHART_DATA   = "bar_data";

    public static final String LINE_CHART_TITLE  = "line_title";
    public static final String LINE_CHART_DATA   = "line_data";

    public static final int CALENDAR_PREVIOUS_MONTH_DAY     = 1;
    public static final int CALENDAR_PRESENT_MONTH_DAY      = 2;
    public static final int CALENDAR_TODAY                  = 3;
    public static final int CALENDAR_NEXT_MONTH_DAY         = 4;

    /**
     * Codes read by calculateReminderDate. Their numeric order does not follow the length of the
     * offset: WEEK is 5, while THREE_DAY is 6 and FOUR_DAYS is 7. A range comparison on them would
     * therefore not give offsets in order.
     */
    public static final int REMINDER_BEFORE_NO_REMINDER     = 1;
    public static final int REMINDER_BEFORE_SAME_DAY        = 2;
    public static final int REMINDER_BEFORE_ONE_DAY         = 3;
    public static final int REMINDER_BEFORE_TWO_DAYS        = 4;
    public static final int REMINDER_BEFORE_WEEK            = 5;
    public static final int REMINDER_BEFORE_THREE_DAY       = 6;
    public static final int REMINDER_BEFORE_FOUR_DAYS       = 7;

    /**
     * Codes read by calculateNextPaymentDate, running 1 to 18 with no gaps or repeats; REPEAT_NO
     * has no branch there, so it returns the input date unchanged.
     */
    public static final int REPEAT_NO                       = 1;
    public static final int REPEAT_DAILY                    = 2;
    public static final int REPEAT_WEEKLY                   = 3;
    public static final int REPEAT_MONTHLY                  = 4;
    public static final int REPEAT_YEARLY                   = 5;
    public static final int REPEAT_TWO_WEEKS                = 6;
    public static final int REPEAT_THREE_WEEKS              = 7;
    public static final int REPEAT_THREE_MONTHS             = 8;
    public static final int REPEAT_SIX_MONTHS               = 9;

    public static final int REPEAT_FOUR_WEEKS               = 10;
    public static final int REPEAT_FIVE_WEEKS               = 11;
    public static final int REPEAT_SIX_WEEKS                = 12;
    public static final int REPEAT_SEVEN_WEEKS              = 13;
    public static final int REPEAT_EIGHT_WEEKS              = 14;
    public static final int REPEAT_TWO_MONTHS               = 15;
    public static final int REPEAT_30_DAYS                  = 16;
    public static final int REPEAT_FOUR_MONTHS              = 17;
    public static final int REPEAT_FIVE_MONTHS              = 18;


    /**
     * List-filter codes, each value from 1 to 23 used once; ITEM_TYPE_ALL is 22 and
     * ITEM_TYPE_SEARCH 23, above the contiguous 1 to 21 run.
     */
    public static final int ITEM_TYPE_ALL                   = 22;
    public static final int ITEM_TYPE_LABEL                 = 1;
    public static final int ITEM_TYPE_PROJECT               = 2;
    public static final int ITEM_TYPE_PRIORITY              = 3;
    public static final int ITEM_TYPE_CONTACT               = 4;
    public static final int ITEM_TYPE_COMMENT               = 5;

    public static final int ITEM_TYPE_LABEL_MANAGE          = 6;
    public static final int ITEM_TYPE_PROJECT_MANAGE        = 7;
    public static final int ITEM_TYPE_PRIORITY_MANAGE       = 8;

    public static final int ITEM_TYPE_NO_LABEL_ASSIGNED     = 9;
    public static final int ITEM_TYPE_NO_PROJECT_ASSIGNED   = 10;
    public static final int ITEM_TYPE_NO_PRIORITY_ASSIGNED  = 11;

    public static final int ITEM_TYPE_TODAY                 = 12;
    public static final int ITEM_TYPE_TOMORROW              = 13;
    public static final int ITEM_TYPE_NEXT_7_DAYS            = 14;
    public static final int ITEM_TYPE_COMPLETED_TASK        = 15;
    public static final int ITEM_TYPE_INCOMPLETE_TASK       = 16;
    public static final int ITEM_TYPE_NOT_STARTED_TASK      = 17;
    public static final int ITEM_TYPE_TODAY_WITH_COUNT      = 18;
    public static final int ITEM_TYPE_NO_DATES              = 19;
    public static final int ITEM_TYPE_STARRED               = 20;
    public static final int ITEM_TYPE_OVERDUE               = 21;
    public static final int ITEM_TYPE_SEARCH               = 23;
    
    
    public static final int SORT_BY_DATE                    = 1;
    public static final int SORT_BY_TITLE                   = 2;


    public static final String ITEM_TYPE = "item_type";
    public static final String DATE = "date";
    public static final String WHERE = "where";
    public static final String TITLE = "title";
    public static final String SEND_CONTACT = "send_contact";

    public static final String ITEM_ID = "item_id";
    public static final String ITEM_NAME = "item_name";
   
    /**
     * DEFAULT_COLOR is parsed from the same string as the "Silver" entry that getColors puts
     * first, matching DEFAULT_COLOR_NAME. DEFAULT_ICON is not among the names getCategriesIcon
     * returns.
     */
    public static final String DEFAULT_ICON = "icon_no_icon";
    public static int DEFAULT_COLOR = Color.parseColor("#d1d1d1");
    public static String DEFAULT_COLOR_NAME = "Silver";

    /**
     * Set true at the start of addNewRecursiveTasks and back to false at its end; a call that
     * finds it true returns without querying anything.
     */
    public static boolean IS_RECURSIVE_ADDING_RUNNING = false; 
   
    /**
     * Save text to a file on the sdcard
     * @param con context
     * @param res resource
     */
    public static void SaveToFile(Context con, Resources res, String file_name, String write_data)
    {
        // Only the MEDIA_MOUNTED state passes; a read-only mount or any other state shows the "No
        // SD card found." toast and writes nothing.
        Boolean sdCardExist = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (!sdCardExist)
        {
            Toast.makeText(con, "No SD card found.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            try
            {
                Toast.makeText(con, R.string.saving, Toast.LENGTH_SHORT).show();
                String app_name = con.getResources().getString(R.string.app_name);
                // The target folder sits directly under the external storage root and is named
                // after the app_name string resource; mkdir creates only that single level.
                String full_path_string = Environment.getExternalStorageDirectory().getPath() + File.separator + app_name + File.separator;
                File dir = new File(full_path_string);
                if (!dir.exists())
                {
                    dir.mkdir();
                }
                // Turns every LF into CRLF; an existing CRLF in the input becomes CR CR LF, since
                // its LF is replaced too.
                write_data = write_data.replace("\n", "\r\n");
                // Trims the name, then replaces spaces and each of \ / : * ? " ' < > | with an
                // underscore, so "My list: a/b?" becomes "My_list__a_b_". No extension is added.
                file_name = file_name.trim().replace(" ", "_").replace("\\", "_").replace("/", "_").replace(":", "_").replace("*", "_").replace("?", "_").replace("\"", "_").replace("'", "_").replace("<", "_").replace(">", "_").replace("|", "_");

                File file = new File(full_path_string + file_name);
                if (!file.exists())
                {
                    file.createNewFile();
                }
                // FileOutputStream opened without append mode truncates an existing file, so each
                // save replaces earlier contents. Try-with-resources closes the writer first,
                // flushing it, then the stream. The writer uses the platform default charset.
                try (FileOutputStream fOut = new FileOutputStream(file);
                     OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
                    myOutWriter.append(write_data);
                }
                Toast.makeText(con, res.getString(R.string.saved_at) + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }
            catch (Exception e)
            {
                // Any exception in the write path is shown as a toast of its message and then
                // swallowed, so a caller cannot tell success from failure.
                Toast.makeText(con, e.getMessage(), Toast.LENGTH_SHORT).show();
                System.err.println(e.getStackTrace());
            }
        }
    }

    /**
     * Returns the epoch-millisecond time of the occurrence after last_payment_date. Day and week
     * codes add a fixed number of milliseconds, so the local clock time can move across a
     * daylight-saving change. Month and year codes rebuild the date with DateSerializer(year,
     * month, day, 0, 0) in the target month, on day billDue or on that month's last day if the
     * month is shorter. Any other code, including REPEAT_NO, returns last_payment_date unchanged.
     */
    public static long calculateNextPaymentDate(final int repeat_type, final long last_payment_date, int billDue) {
        long next_date = last_payment_date;
        if (repeat_type == REPEAT_DAILY)
        {
        	// 86400000 ms is one day.
        	next_date +=  86400000;
        }
        else if (repeat_type == REPEAT_WEEKLY)
        {
        	// 604800000 ms is seven days.
        	next_date +=  604800000;
        }
        else if (repeat_type == REPEAT_TWO_WEEKS)
        {
        	// 1209600000 ms is fourteen days.
        	next_date += 1209600000;
        }
        else if (repeat_type == REPEAT_THREE_WEEKS)
        {
        	// 1814400000 ms is twenty-one days.
        	next_date += 1814400000;
        }
        else if (repeat_type == REPEAT_FOUR_WEEKS)
        {
        	// Twenty-one plus seven days is 28 days, or 2419200000 ms. That total is above
        	// Integer.MAX_VALUE (2147483647), so it is added as two int literals that each fit and
        	// widen to long in the compound assignment.
        	next_date += 1814400000;
			next_date += 604800000;
        }
        else if (repeat_type == REPEAT_FIVE_WEEKS)
        {
        	// Twenty-one plus fourteen days gives 35 days.
        	next_date += 1814400000;
			next_date += 1209600000;
        }
        else if (repeat_type == REPEAT_SIX_WEEKS)
        {
        	// Twice twenty-one gives 42 days.
        	next_date +=  1814400000;
			next_date += 1814400000;
        }
        else if (repeat_type == REPEAT_SEVEN_WEEKS)
        {
        	// Twenty-one, twenty-one and seven days give 49 days.
        	next_date +=  1814400000;
			next_date += 1814400000;
			next_date += 604800000;
        }
        else if (repeat_type == REPEAT_EIGHT_WEEKS)
        {
        	// Twenty-one, twenty-one and fourteen days give 56 days.
        	next_date += 1814400000;
			next_date += 1814400000;
			next_date += 1209600000;
        }
        else if (repeat_type == REPEAT_30_DAYS)
        {
        	// Thirty days; the L suffix is needed because 2592000000 does not fit in an int
        	// literal.
        	next_date += 2592000000L;
        }
        else if (repeat_type == REPEAT_MONTHLY)
        {
            // Months here are 0-based (0 is January, 11 is December), as Calendar.set and
            // getMonthAsString both expect.
            int currentDay;
            int currentMonth;
            int currentYear;
            DateSerializer dt = new DateSerializer(next_date);
            currentDay = dt.getDay();
            currentMonth = dt.getMonth() ;
            currentYear = dt.getYear();
            int nextMonth = 0;
            // Months 0 to 10 advance by one; month 11 wraps to 0, and the year is bumped just
            // below.
            if(currentMonth <= 10 )
            {
            	nextMonth = currentMonth + 1;
            }
            else
            {
            	nextMonth = 0;
            }
            
            if(currentMonth == 11)
                currentYear = currentYear + 1;

            // Setting day 1 while choosing the target month stops a lenient Calendar rolling over.
            // Without it, an instance holding day 31 and set to month 1 would roll into March
            // before the length is read.
            Calendar cal = Calendar.getInstance();
            cal.set(currentYear, nextMonth, 1);
            // getActualMaximum gives 28 to 31 for the target month and year, including 29 for a
            // leap-year February.
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);            
            Log.i("DD", maxDay+" - "+ billDue +" - "+ getMonthAsString(nextMonth));
            // Clamp step: billDue 31 in a 30-day month gives day 30, while billDue 15 always stays
            // 15.
            if(maxDay >= billDue)
            {
            	dt = new DateSerializer(currentYear, nextMonth , billDue ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " > new ");
            }
            else
            {
            	dt = new DateSerializer(currentYear, nextMonth , maxDay ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " < new ");
            }
        }
		else if (repeat_type == REPEAT_THREE_MONTHS)
        {
        	 int currentDay;
             int currentMonth;
             int currentYear;
             DateSerializer dt = new DateSerializer(next_date);
             currentDay = dt.getDay();
             currentMonth = dt.getMonth() ;
             currentYear = dt.getYear();
             int nextMonth = 0;
             // Months 0 to 8 add three; 9, 10 and 11 become 0, 1 and 2 of the next year, e.g. 10
             // minus 9 gives 1.
             if(currentMonth <= 8 )
             {
            	 nextMonth = currentMonth + 3;
             }
             else
             {
            	 nextMonth = currentMonth - 9;
            	 currentYear = currentYear+1;
             }
            
            Calendar cal = Calendar.getInstance();            
            cal.set(currentYear, nextMonth, 1);
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            Log.i("DD", maxDay+" - "+ billDue +" - "+ getMonthAsString(nextMonth));
            if(maxDay  >= billDue)
            {
            	dt = new DateSerializer(currentYear, nextMonth , billDue ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " > new ");
            }
            else
            {
            	dt = new DateSerializer(currentYear, nextMonth , maxDay ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " < new ");
            }
		}
		else if (repeat_type == REPEAT_FOUR_MONTHS)
        {
        	int currentDay;
            int currentMonth;
            int currentYear;
            DateSerializer dt = new DateSerializer(next_date);
            currentDay = dt.getDay();
            currentMonth = dt.getMonth() ;
            currentYear = dt.getYear();
            int nextMonth = 0;
            // Months 0 to 7 add four; 8 to 11 become 0 to 3 of the next year, e.g. 9 minus 8 gives
            // 1.
            if(currentMonth <= 7 )
            {
           	 nextMonth = currentMonth + 4;
            }
            else
            {
           	 nextMonth = currentMonth - 8;
           	 currentYear = currentYear+1;
            }
           
           
            Calendar cal = Calendar.getInstance();            
            cal.set(currentYear, nextMonth, 1);
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            Log.i("DD", maxDay+" - "+ billDue +" - "+ getMonthAsString(nextMonth));
            if(maxDay  >= billDue)
            {
            	dt = new DateSerializer(currentYear, nextMonth , billDue ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " > new ");
            }
            else
            {
            	dt = new DateSerializer(currentYear, nextMonth , maxDay ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " < new ");
            }
		}
        else if (repeat_type == REPEAT_FIVE_MONTHS)
        {
        	int currentDay;
            int currentMonth;
            int currentYear;
            DateSerializer dt = new DateSerializer(next_date);
            currentDay = dt.getDay();
            currentMonth = dt.getMonth() ;
            currentYear = dt.getYear();
            int nextMonth = 0;
            // Months 0 to 6 add five; 7 to 11 become 0 to 4 of the next year, e.g. 8 minus 7 gives
            // 1.
            if(currentMonth <= 6 )
            {
           	 nextMonth = currentMonth + 5;
            }
            else
            {
           	 nextMonth = currentMonth - 7;
           	 currentYear = currentYear+1;
            }
           
           
            Calendar cal = Calendar.getInstance();            
            cal.set(currentYear, nextMonth, 1);
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            Log.i("DD", maxDay+" - "+ billDue +" - "+ getMonthAsString(nextMonth));
            if(maxDay  >= billDue)
            {
            	dt = new DateSerializer(currentYear, nextMonth , billDue ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " > new ");
            }
            else
            {
            	dt = new DateSerializer(currentYear, nextMonth , maxDay ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " < new ");
            }
		}
		else if (repeat_type == REPEAT_SIX_MONTHS)
        {
        	int currentDay;
            int currentMonth;
            int currentYear;
            DateSerializer dt = new DateSerializer(next_date);
            currentDay = dt.getDay();
            currentMonth = dt.getMonth() ;
            currentYear = dt.getYear();
            int nextMonth = 0;
            // Months 0 to 5 add six; 6 to 11 become 0 to 5 of the next year, e.g. 7 minus 6 gives
            // 1.
            if(currentMonth <= 5 )
            {
           	 nextMonth = currentMonth + 6;
            }
            else
            {
           	 nextMonth = currentMonth - 6;
           	 currentYear = currentYear+1;
            }
           
       
            Calendar cal = Calendar.getInstance();            
            cal.set(currentYear, nextMonth, 1);
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            Log.i("DD", maxDay+" - "+ billDue +" - "+ getMonthAsString(nextMonth));
            if(maxDay  >= billDue)
            {
            	dt = new DateSerializer(currentYear, nextMonth , billDue ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " > new ");
            }
            else
            {
            	dt = new DateSerializer(currentYear, nextMonth , maxDay ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " < new ");
            }
		}
        else if (repeat_type == REPEAT_TWO_MONTHS)
        {
        	int currentDay;
            int currentMonth;
            int currentYear;
            DateSerializer dt = new DateSerializer(next_date);
            currentDay = dt.getDay();
            currentMonth = dt.getMonth() ;
            currentYear = dt.getYear();
            int nextMonth = 0;
            // Months 0 to 9 add two; 10 becomes 0 and 11 becomes 1, both in the next year.
            if(currentMonth <= 9 )
            {
           	 nextMonth = currentMonth + 2;
            }
            else
            {
            	if(currentMonth == 10)
            	{
            		nextMonth = 0;
            	}
            	else 
            	{
            		nextMonth = 1;
            	}
           	 
           	 currentYear = currentYear+1;
            }
           
            Calendar cal = Calendar.getInstance();            
            cal.set(currentYear, nextMonth, 1);
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);           
            Log.i("DD", maxDay+" - "+ billDue +" - "+ getMonthAsString(nextMonth));
            if(maxDay  >= billDue)
            {
            	dt = new DateSerializer(currentYear, nextMonth , billDue ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " > new ");
            }
            else
            {
            	dt = new DateSerializer(currentYear, nextMonth , maxDay ,0, 0);
            	next_date = dt.getSerializedDate();
            	Log.i("DD", dt.getYear() +" - "+ dt.getMonth() +" - "+ dt.getDay() + " < new ");
            }
		}
        else if (repeat_type == REPEAT_YEARLY)
        {
            int currentDay;
            int currentMonth;
            int currentYear;
            DateSerializer dt = new DateSerializer(next_date);
            currentDay = dt.getDay();
            currentMonth = dt.getMonth() ;
            currentYear = dt.getYear();
           
            // Keeps the month and adds one year. With billDue 29 in month 1, a following year
            // whose February has 28 days gives day 28. Unlike the other month branches, this one
            // does not log.
            int nextMonth = currentMonth;
            int nextYear = currentYear +1;
          
            

            Calendar cal = Calendar.getInstance();
            cal.set(nextYear, nextMonth, 1);
            int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if(maxDay >= billDue)
            {
            	dt = new DateSerializer(nextYear, currentMonth , billDue ,0,0);
            	next_date = dt.getSerializedDate();
            }
            else
            {
            	dt = new DateSerializer(nextYear, currentMonth , maxDay ,0,0);
            	next_date = dt.getSerializedDate();
            }
        }
        return next_date;
    }
    
    /**
     * Both times are cut to whole epoch days by integer division before subtracting. The result
     * therefore counts UTC day boundaries crossed, not elapsed 24-hour spans: 86399999 and
     * 86400000 give "1 Days", while 0 and 86399999 give "0 Days". A start after the end gives a
     * negative count, and the unit text is "Days" even for 1.
     */
    public static String getDateDifference(long startingDate, long endDate){
        String difference = "";
        startingDate = startingDate/(1000*60*60*24);
        endDate = endDate/(1000*60*60*24);
        difference = (endDate - startingDate )+ " Days";    	
        return difference;
    }

    /**
     * Generates an id that is not yet used in the given column of the table.
     */
    public static String generateSynId(Context context, final Uri table, final String columnName)
    {
        // Builds a random prefix from 0 to 1000, a hyphen and the UUID without its dashes, so an
        // id looks like "417-" followed by 32 hex digits.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        Random rand = new Random();
        int n = rand.nextInt(1001);
        uuid = n + "-" + uuid; 
        // The id is quoted straight into the selection; it holds only digits, hex letters and one
        // hyphen, so it contains no quote that could end the literal.
        String where = columnName + " = '" + uuid + "'"; 
        String projection[] = new String[] { "_id" };
        Cursor c = context.getContentResolver().query(table, projection, where, null, null);
        // A match means the id already exists in columnName; the cursor is closed, then the method
        // recurses for a fresh id until a query returns no rows.
        if (c.getCount() > 0)
        {
            try
            {
                c.close();
            }
            catch (Exception e)
            {

            }
            uuid = generateSynId(context, table, columnName);
        }
        else
        {
            try
            {
                c.close();
            }
            catch (Exception e)
            {

            }
        }
        return uuid;
    }
    
    /*
     * Method to make time string
     */
    
    public static String buildTimeString(int hour , int minute){
    	// Turns a 24-hour hour (0 to 23) and a minute into 12-hour text. Minutes below 10 get a
    	// leading zero, but hours never do. Traces: (0, 5) gives "12:05 AM", (9, 30) "9:30 AM",
    	// (12, 0) "12:00 PM", and (13, 7) "1:07 PM".
    	String amPm = " AM";
		String display_hour = Integer.toString(hour);
		String display_minute = Integer.toString(minute);
		String time = "";
		display_minute = ((minute < 10)?"0" + display_minute:display_minute);
		time = display_hour + ":" + display_minute;

		// Display AM & PM
		if(hour > 12){			
			time = (hour - 12) + ":" + display_minute;
			amPm = " PM";
		}
		else if(hour < 12){
			// Midnight is the one morning hour shown as 12 rather than 0.
			if (hour == 0) time = "12:" + display_minute;
			amPm = " AM";			
		}
		else{
			// Only hour 12 reaches this branch; it keeps "12" and takes PM.
			amPm = " PM";			
		}

		return time+amPm;
    }
    
    /*
     * Method to return month number in string format
     */
    public static String getMonthAsString(int i) {
        // Index 0 to 11 maps to the English names January to December, and any other index throws
        // ArrayIndexOutOfBoundsException. calculateNextPaymentDate uses this in its log lines with
        // its 0-based nextMonth.
        String[] months = {"January", "February", "March", "April",
                            "May", "June", "July", "August", "September",
                            "October", "November", "December"};
        return months[i];
      }
    
    /*
     * return short month name
     */
    public static String getMonthShortName(int month, Context context) {
        
        
        // Uses the same 0-based month numbering and returns the first three characters of the
        // localised month string resource. Any number outside 0 to 11 returns "", and a resource
        // shorter than three characters would make substring throw
        // StringIndexOutOfBoundsException.
        Resources resources = context.getResources();
        
        if(month == 0){
            return resources.getString(R.string.month_jan).substring(0, 3);
        }
        if(month == 1){
            return resources.getString(R.string.month_feb).substring(0, 3);
        }
        if(month == 2){
            return resources.getString(R.string.month_mar).substring(0, 3);
        }
        if(month == 3){
            return resources.getString(R.string.month_apr).substring(0, 3);
        }
        if(month == 4){
            return resources.getString(R.string.month_may).substring(0, 3);
        }
        if(month == 5){
            return resources.getString(R.string.month_jun).substring(0, 3);
        }
        if(month == 6){
            return resources.getString(R.string.month_jul).substring(0, 3);
        }
        if(month == 7){
            return resources.getString(R.string.month_aug).substring(0, 3);
        }
        if(month == 8){
            return resources.getString(R.string.month_sep).substring(0, 3);
        }
        if(month == 9){
            return resources.getString(R.string.month_oct).substring(0, 3);
        }
        if(month == 10){
            return resources.getString(R.string.month_nov).substring(0, 3);
        }
        if(month == 11){
            return resources.getString(R.string.month_dec).substring(0, 3);
        }
        return "";
    }

    /**
     * Returns whatever DateSerializer produces as the serialized form of timeInMillis, the same
     * form the queries in this class compare against.
     */
    public static long getSerializedDate(final long timeInMillis)
    {
        return new DateSerializer(timeInMillis).getSerializedDate();
    }

    /**
     * Multiplies by display density and adds 0.5 before the int cast truncates, so positive
     * results round half up. For example, 3 at density 1.5 gives 4.5 + 0.5 = 5, and 10 at density
     * 2.0 gives 20. The input is multiplied, not divided, by density.
     */
    public static int getDipsFromPixel(final int number, final Resources resources)
    {
        float scale = resources.getDisplayMetrics().density;

        return (int) (number * scale + 0.5f);
    }
    
    
    
    public static void showUpgradeDialog(final Context ctx){
        // Title, message and both buttons are looked up by id in R.layout.dialog; each id must
        // exist there, or findViewById returns null and the following setText calls throw.
        final Dialog dialog = new Dialog(ctx, R.style.Default_Popup);
        dialog.setContentView(R.layout.dialog);

        Resources res = ctx.getResources(); 
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView message = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
        Button upgrade = (Button) dialog.findViewById(R.id.bmessageDialogYes);
        Button hide = (Button) dialog.findViewById(R.id.bmessageDialogNo);

        title.setText(R.string.download_pro);
        title.setTextColor(Color.WHITE);
        message.setText(res.getString(R.string.download_pro_message));
        upgrade.setText("Upgrade To Premium");
        upgrade.setBackgroundResource(R.drawable.apptheme_btn_default_holo_light);
        upgrade.setTextColor(Color.WHITE);
        
        // The dialog is dismissed before the InAppPurchase activity is started from ctx.
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ctx.startActivity(new Intent(ctx , InAppPurchase.class));
            }
        });
        // GONE also removes the second button's space from the layout, leaving Upgrade as the only
        // button.
        hide.setVisibility(View.GONE);
        dialog.show();
    }
    
    
    /**
     * Returns a fresh LinkedHashMap on each call, so callers may change it without affecting
     * others. Iteration keeps insertion order, with "Silver" first among the 19 entries, keyed by
     * English display names.
     */
    public static Map<String,Integer> getColors(){
        Map<String,Integer> colorList = new LinkedHashMap<String,Integer>();
        colorList.put("Silver", Color.parseColor("#d1d1d1")); //default
        colorList.put("Red", Color.parseColor("#F44336"));
        colorList.put("Pink", Color.parseColor("#E91E63"));
        colorList.put("Purple", Color.parseColor("#9C27B0"));
        colorList.put("Deep Purple", Color.parseColor("#673AB7"));
        colorList.put("Indigo", Color.parseColor("#3F51B5"));
        colorList.put("Blue", Color.parseColor("#2196F3"));
        colorList.put("Cyan", Color.parseColor("#00BCD4"));
        colorList.put("Teal", Color.parseColor("#009688"));
        colorList.put("Green", Color.parseColor("#4CAF50"));
        colorList.put("Light Green", Color.parseColor("#8BC34A"));
        colorList.put("Lime Green", Color.parseColor("#CDDC39"));
        colorList.put("Yellow", Color.parseColor("#FFEB3B"));
        colorList.put("Amber", Color.parseColor("#FFC107"));
        colorList.put("Orange", Color.parseColor("#FF9800"));
        colorList.put("Deep Orange", Color.parseColor("#FF5722"));
        colorList.put("Brown", Color.parseColor("#795548"));
        colorList.put("Grey", Color.parseColor("#9E9E9E"));
        colorList.put("Blue Grey", Color.parseColor("#607D8B"));
        
        return colorList;
    }
    
    /**
     * Creates the due task instances of all recurring tasks up to the end of today, and not past
     * each series' end date.
     * @param context
     */
    public static void addNewRecursiveTasks(Context context)
    {
        
        // A pass already marked running makes this call return without doing anything.
        if(IS_RECURSIVE_ADDING_RUNNING)
        {
            return;
        }
        
        IS_RECURSIVE_ADDING_RUNNING = true;
        // The cutoff is a new DateSerializer moved to 23:59, so every occurrence due at any time
        // today is created, not only those already past.
        DateSerializer dt = new DateSerializer();
        dt.setHours(23);
        dt.setMinutes(59);
        
        // Selects only live masters whose next_date is within both their own rend_date and the
        // cutoff. Masters with nothing due are not returned and keep their stored next_date.
        // Sorting by task_date and then title sets the insert order.
        String where = " ( is_mark_deleted IS NULL " + " OR is_mark_deleted != "+ IS_DELETED + " ) "
                     + " AND next_date <= rend_date"
                      + " AND next_date <= " + dt.getSerializedDate();
        Cursor c = context.getContentResolver().query(RecursiveTaskOM.CONTENT_URI, RecursiveList.PROJECTION, where, null, "task_date ASC , title ASC ");
        ContentResolver resolver = context.getContentResolver();
        
        for (int i = 0; i < c.getCount(); i++)
        {
            c.moveToPosition(i);
            // The master's reminder_date column holds a REMINDER_BEFORE_* code, not a time;
            // calculateReminderDate turns it into a time for each instance.
            int reminderType = c.getInt(c.getColumnIndex("reminder_date"));
            long nextDate = c.getLong(c.getColumnIndex("next_date"));
            // task_date fixes the series' day of month and time of day. Its day is passed as
            // billDue, so month-based repeats return to it after a short month, and its hour and
            // minute are re-applied to every computed date.
            long recursiveTime = c.getLong(c.getColumnIndex("task_date"));
            DateSerializer subDateTime = new DateSerializer(recursiveTime);
            int recursiveDate = subDateTime.getDay();
            
            int recursiveHour = subDateTime.getHours();
            int recursiveMinute = subDateTime.getMinutes();
            long recursiveMasterID = c.getLong(c.getColumnIndex("_id"));
            Log.i("Tag", "__________ " + recursiveMasterID);
            int recursiveType = c.getInt(c.getColumnIndex("recursive_type"));
            // The query's two bounds are rechecked each round, so a master several periods behind
            // gets one row per missed period. For example, a daily 10:00 master whose next_date is
            // three days back yields four rows, the last for today, and stores tomorrow at 10:00.
            while (nextDate <= dt.getSerializedDate() && nextDate <= c.getLong(c.getColumnIndex("rend_date")))
            {
                long reminderDate = calculateReminderDate(reminderType, nextDate);
                Log.i("Tag", "Inserted Task: " + nextDate);
                ContentValues cv = new ContentValues();
               
                cv.put("title", c.getString(c.getColumnIndex("title")));
                cv.put("description", c.getString(c.getColumnIndex("description")));
                cv.put("status", c.getInt(c.getColumnIndex("status")));
                
                cv.put("label_id", c.getLong(c.getColumnIndex("label_id")));
                cv.put("priority_id", c.getLong(c.getColumnIndex("priority_id")));
                cv.put("project_id", c.getLong(c.getColumnIndex("project_id")));
                cv.put("icon", c.getString(c.getColumnIndex("icon")));
                cv.put("amount", c.getString(c.getColumnIndex("amount")));
                cv.put("quantity", c.getString(c.getColumnIndex("quantity")));
                cv.put("quantity_units", c.getString(c.getColumnIndex("quantity_units")));
                cv.put("task_date", nextDate);
                // Each instance is a top-level task with parent "0", and its recursive_id points
                // back at the master row.
                cv.put("parent_task_id", "0");
                cv.put("reminder_date", reminderDate);

                cv.put("loc_lat", c.getString(c.getColumnIndex("loc_lat")));
                cv.put("loc_long", c.getString(c.getColumnIndex("loc_long")));
                cv.put("location_name", c.getString(c.getColumnIndex("location_name")));

                cv.put("contact_id", c.getLong(c.getColumnIndex("contact_id")));

                cv.put("is_starred", c.getInt(c.getColumnIndex("is_starred")));
                cv.put("recursive_id", recursiveMasterID);
                resolver.insert(TaskOM.CONTENT_URI, cv);
                
                // With task_date on day 31 and monthly repeat, the instance in month 1 lands on
                // day 28 or 29. The next date then returns to day 31 in month 2, because billDue
                // stays 31.
                nextDate = calculateNextPaymentDate(recursiveType, nextDate, recursiveDate);
                
                // Month and year results are built with zero hour and minute, and fixed-day
                // additions can drift across a daylight-saving change. Resetting to task_date's
                // hour and minute keeps every instance at the series' time of day.
                DateSerializer newDate = new DateSerializer(nextDate);
                newDate.setHours(recursiveHour);
                newDate.setMinutes(recursiveMinute);
                
                nextDate = newDate.getSerializedDate();
            }

            // Update master record with the next due date
            ContentValues values = new ContentValues();
            // The stored value is the first occurrence not yet created, so the next pass starts
            // there and does not insert any instance twice. Once it passes rend_date, the query no
            // longer returns this master.
            values.put("next_date", nextDate);
            resolver.update(ContentUris.withAppendedId(RecursiveTaskOM.CONTENT_URI, c.getLong(c.getColumnIndex("_id"))), values, null, null);
            Log.i("Tag", "__________ " + c.getLong(c.getColumnIndex("_id")));
        }
        try
        {
            c.close();
        }
        catch (Exception e)
        {

        }

        // Cleared only after the cursor is closed, so later calls can run again.
        IS_RECURSIVE_ADDING_RUNNING = false;
    }

    /**
     * Looks up the earliest reminder_date and the earliest snooze_date after now in the tasks
     * table, takes whichever is sooner, and passes only its hour and minute to AlarmScheduler; the
     * date part is not passed. A value of 0 stands for "none found", since both queries require
     * times after now.
     */
    public static void setAlarm(final Context context)
    {
   
        long reminder_time = 0;
        long snooze_time = 0;
        ContentResolver resolver = context.getContentResolver();

        
        String[] projection = { "_id", "reminder_date", "snooze_date" };
        DateSerializer dt = new DateSerializer();
        // A reminder stored as 0, as calculateReminderDate gives for REMINDER_BEFORE_NO_REMINDER,
        // fails this test and is never picked.
        String selection_activity = "reminder_date > " + dt.getSerializedDate();
        Cursor cursor = resolver.query(TaskOM.CONTENT_URI, projection, selection_activity, null, "reminder_date ASC  ");

        if (cursor.getCount() > 0)
        {
            // Ascending order makes the first row the earliest match.
            cursor.moveToFirst();
            reminder_time = cursor.getLong(cursor.getColumnIndex("reminder_date"));
        }

        try
        {
            cursor.close();
        }
        catch(Exception e)
        {
            
        }
        
        
        String where = "snooze_date > " + dt.getSerializedDate();
        Cursor snoozeCursor = resolver.query(TaskOM.CONTENT_URI, projection, where, null, "snooze_date ASC  ");

        if (snoozeCursor.getCount() > 0)
        {
            snoozeCursor.moveToFirst();
            snooze_time = snoozeCursor.getLong(snoozeCursor.getColumnIndex("snooze_date"));

        }

        try
        {
            snoozeCursor.close();
        }
        catch(Exception e)
        {
            
        }
        
        //Which reminder is before

        long time = 0;

        // When both exist, the smaller wins and a tie goes to snooze: reminder 5000 with snooze
        // 3000 gives 3000.
        if ((reminder_time > 0) && (snooze_time > 0))
        {
            if (reminder_time >= snooze_time)
            {
                time = snooze_time;
            }
            else
            {
                time = reminder_time;
            }
        }
        else if ((reminder_time > 0) || (snooze_time > 0))
        {
            // When only one exists, that one is used.
            if (reminder_time <= 0)
            {
                time = snooze_time;
            }
            else
            {
                time = reminder_time;
            }
        }

        // This test reaches the same choice as above. Reminder 5000 with snooze 3000 sets 3000;
        // reminder 3000 with snooze 5000 sets 3000; when either is 0, time keeps the value already
        // chosen.
        if ((reminder_time >= snooze_time) || (reminder_time <= 0))
        {
            if ((reminder_time > snooze_time) && (snooze_time > 0))
            {
                time = snooze_time;
            }
        }
        else
        {
            time = reminder_time;
        }

        // With no pending reminder or snooze, the alarm is cancelled.
        if (time == 0)
        {
            AlarmScheduler.SetAlarm(context, false, 0, 0);
            return;
        }

        DateSerializer serializer = new DateSerializer(time);
        int hour = serializer.getHours();
        int minute = serializer.getMinutes();

        // The false call, the same form used above when nothing is pending, runs before the true
        // call with the same hour and minute.
        AlarmScheduler.SetAlarm(context, false, hour, minute);

        AlarmScheduler.SetAlarm(context, true, hour, minute);
        
        
    }
    
    /**
     * Uses the same density scaling as the Resources overload, taking Resources from the context;
     * 16 at density 3.0 gives 48.
     */
    public static int getDipsFromPixel(final int number, final Context context) {

        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;

        return (int) (number * scale + 0.5f);
    }
    
    /*
     * Returns the names of the category icons
     */
    
    public static String[] getCategriesIcon(){
        // Returns a new array on each call, in the order listed here, so callers may reorder or
        // edit their copy.
        String[] icons = {
                "icon_abc",
                "icon_adjustment",
                "icon_alarm_clock_three",
                "icon_alarm_clock",
                "icon_alarm_two",
                "icon_alloy_wheel",
                "icon_american_football",
                "icon_anchor",
                "icon_announcement",
                "icon_astronomy",
                "icon_atm",
                "icon_attach",
                "icon_bag",
                "icon_bag_three",
                "icon_bag_two",
                "icon_barbershop",
                "icon_barcode",
                "icon_basketball",
                "icon_bolt",
                "icon_book",
                "icon_bookshelf",
                "icon_brainstorm",
                "icon_briefcase",
                "icon_bug",
                "icon_calculation",
                "icon_calendar",
                "icon_charts",
                "icon_chat",
                "icon_chat_two",
                "icon_check",
                "icon_checked",
                "icon_circular_chart",
                "icon_cocktail",
                "icon_coffee_beans",
                "icon_coffee_cup",
                "icon_coin",
                "icon_coins",
                "icon_cookie",
                "icon_email",
                "icon_email_two",
                "icon_firefighter",
                "icon_fire_truck",
                "icon_flame",
                "icon_flip_flops",
                "icon_folder",
                "icon_folder_three",
                "icon_folder_two",
                "icon_football",
                "icon_garbage",
                "icon_geography",
                "icon_gold",
                "icon_graduate",
                "icon_growth",
                "icon_happy",
                "icon_headset",
                "icon_heart",
                "icon_image",
                "icon_internet",
                "icon_in_love",
                "icon_key",
                "icon_learning",
                "icon_lecture",
                "icon_library",
                "icon_light_bulb",
                "icon_link",
                "icon_microscope",
                "icon_money",
                "icon_money_bag",
                "icon_nerd",
                "icon_notebook",
                "icon_painting_palette",
                "icon_paint_palette",
                "icon_paint_roller",
                "icon_pencil",
                "icon_pencil_two",
                "icon_pie_chart",
                "icon_pill",
                "icon_placeholder",
                "icon_placeholder_two",
                "icon_plant",
                "icon_point_of_service",
                "icon_poison",
                "icon_price_tag",
                "icon_price_tag_two",
                "icon_push_pin",
                "icon_quality",
                "icon_record",
                "icon_sad",
                "icon_school_bell",
                "icon_school_material",
                "icon_scissors",
                "icon_settings",
                "icon_shopping_bag",
                "icon_shopping_basket",
                "icon_shopping_cart",
                "icon_smartphone",
                "icon_smartphone_two",
                "icon_stand",
                "icon_star",
                "icon_stopwatch",
                "icon_sunset",
                "icon_target",
                "icon_targeting",
                "icon_tongue_out",
                "icon_train",
                "icon_truck",
                "icon_unhappy",
                "icon_upload",
                "icon_usb",
                "icon_vinyl",
                "icon_warning",
                "icon_webcam",
        };
        
        return icons;
    }
    
    /**
     * Turns a REMINDER_BEFORE_* code and a date into a reminder time by subtracting whole days in
     * milliseconds. One day is 86400000; two days 172800000, three 259200000, four 345600000,
     * seven 604800000. NO_REMINDER returns 0 (no reminder); SAME_DAY and any other code return
     * the date unchanged.
     */
    public static long calculateReminderDate(final int reminderType, long date)
    {
        long reminderDate = date;
        
        if (reminderType == REMINDER_BEFORE_ONE_DAY)
        {
            // Subtracting fixed milliseconds keeps the clock time, such as 10:00, except when a
            // daylight-saving change falls inside the span.
            reminderDate =  reminderDate - 86400000;
        }
        else if (reminderType == REMINDER_BEFORE_SAME_DAY)
        {
            
        }
        else if (reminderType == REMINDER_BEFORE_NO_REMINDER)
        {
            // Uses 0 rather than a past time, so setAlarm's "reminder_date > now" query never
            // selects these rows.
            reminderDate = 0;
        }
        else if (reminderType == REMINDER_BEFORE_TWO_DAYS)
        {
            reminderDate = reminderDate - 172800000;
        }
        else if (reminderType ==  REMINDER_BEFORE_THREE_DAY)
        {
            reminderDate = reminderDate - 259200000;
        }
        else if (reminderType == REMINDER_BEFORE_FOUR_DAYS)
        {
            reminderDate = reminderDate - 345600000;
        }
        else if (reminderType == REMINDER_BEFORE_WEEK)
        {
            reminderDate = reminderDate - 604800000;
        }
        
        return reminderDate;
    }
}
