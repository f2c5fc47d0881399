package com.norvador.android.todo;

import androidx.fragment.app.Fragment;

/**
 * Calendar screen: a toolbar above a CalendarStyleFragment. Opened from the "calendar view"
 * menu item. Everything but the content is as on the month list screen.
 */
public class CalendarStyle extends ListStyle {

    @Override
    Fragment createFragment() {
        return new CalendarStyleFragment();
    }
}
