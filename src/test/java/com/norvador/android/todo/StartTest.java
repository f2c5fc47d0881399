/*
 * Robolectric tests of launching the app through MainActivity. Without a password it finishes and
 * starts Home, whose drawer holds the fixed lists, the filters and management entries, plus rows
 * the database seeds. With a stored password it shows a password screen, shows the hint after a
 * wrong guess and only moves on to Home when the password matches.
 */
package com.norvador.android.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The app's start: MainActivity, the password screen, and Home with its drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutPasswordOpensHomeWithDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no password, MainActivity finishes as soon as it has started Home.
        assertTrue(main.isFinishing());
        Home home = TestSupport.startNext(main, Home.class);
        List<String> drawer = TestSupport.texts(home.findViewById(R.id.menu_content));
        // Fixed entries: four lists from string resources, then the filter and management titles
        // given as literal text.
        String[] expected = {home.getString(R.string.today_tasks), home.getString(R.string.tomorrow_tasks),
                home.getString(R.string.overdue_tasks), home.getString(R.string.starred_tasks),
                "Labels", "Project", "Priority", "Manage Labels", "Manage Projects", "Manage Priority"};
        for (String e : expected) assertTrue(e + " in " + drawer, drawer.contains(e));
        // a label, a project and a priority seeded by the database
        assertTrue(drawer.toString(), drawer.size() > expected.length + 3);
    }

    @Test
    public void passwordScreenChecksThePassword() {
        // Password and hint are stored before MainActivity is built, so it opens on the password
        // screen.
        Preferences.savePassword(RuntimeEnvironment.getApplication(), "secret");
        Preferences.savePasswordHint(RuntimeEnvironment.getApplication(), "the usual");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText field = main.findViewById(R.id.passwordtext);
        TextView wrong = main.findViewById(R.id.incorrect_password);
        // A wrong guess shows the error together with the hint, and the activity stays open.
        field.setText("guess");
        main.findViewById(R.id.ok).performClick();
        assertEquals(View.VISIBLE, wrong.getVisibility());
        assertTrue(wrong.getText().toString().contains("the usual"));
        assertTrue(!main.isFinishing());
        // The right password finishes MainActivity, and startNext then takes Home from the intents
        // it started.
        field.setText("secret");
        main.findViewById(R.id.ok).performClick();
        assertTrue(main.isFinishing());
        TestSupport.startNext(main, Home.class);
    }
}
