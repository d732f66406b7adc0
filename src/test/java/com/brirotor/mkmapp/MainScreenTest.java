/*
 * Checks the main screen once MainScreen has signed in and run a first sync. It covers the drawer
 * groups and entries that the app delegate builds from the user's providers, and which provider is
 * shown first and after a tap. It also covers the options-menu language item, the file browser
 * activity opened for a result, and the daily outbox reminder. Menu labels are compared as ordered
 * lists built by labels. The alarm test fires the scheduled PendingIntent directly and idles the
 * main looper so the notification can be posted.
 */
package com.brirotor.mkmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.brirotor.mkmapp.activity.DropboxBrowserActivity;
import com.brirotor.mkmapp.activity.MKMActivity;
import com.brirotor.mkmapp.delegate.MKMAppDelegate;
import com.brirotor.mkmapp.fragment.SummaryListFragment;
import com.brirotor.mkmapp.model.menu.MenuItem;
import com.brirotor.mkmbase.delegate.Delegate;
import com.brirotor.mkmbase.model.ContentProvider;
import com.brirotor.mkmbase.model.base.ItemSummary;
import com.brirotor.myprogress.AppRun;
import com.brirotor.myprogress.R;
import com.brirotor.myprogress.activity.MyprogressLoginActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The main screen: its drawer menu, the language switch and the Dropbox browser. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainScreen {

    /**
     * Keeps the items' order, so each assertion checks both the entries and their order.
     */
    private static List<String> labels(List<MenuItem> items) {
        List<String> labels = new ArrayList<>();
        for (MenuItem i : items) {
            labels.add(i.getLabel());
        }
        return labels;
    }

    @Test
    public void drawerListsTheUsersProvidersAndShowsTheChosenOne() {
        List<MenuItem> groups = ((MKMAppDelegate) Delegate.inst()).leftMenuItems();
        // The first group has an empty label; the third group's children are not checked here.
        assertEquals(List.of("", "MY ASSESSMENTS", "READY TO SEND", "COMPLETED"), labels(groups));
        assertEquals(List.of("Dashboard", "New Blog entry", "New Timesheet entry"), labels(groups.get(0).getItems()));
        assertEquals(List.of("Favourites", "Drafts", "Assessments", "Multi-source feedback", "Feedback"), labels(groups.get(1).getItems()));
        assertEquals(List.of("Archive", "Responses"), labels(groups.get(3).getItems()));

        // first the first inbox (the dashboards had no items before the first sync)
        assertEquals("Assessments", main.getItem().getLabel());
        // Responses is the second child of the fourth group; its provider is kept to compare by
        // identity after the tap.
        ContentProvider responses = groups.get(3).getItems().get(1).getProvider();
        MainScreen.tap(app, main, "Responses");
        // assertSame: the main screen must hold that exact provider object, not merely an equal
        // one.
        assertSame(responses, main.getItem().getProvider());
        assertEquals("Responses", main.getSupportActionBar().getTitle().toString());
        // xibClass names the fragment class the provider asks for, which must be what
        // content_frame now holds.
        assertEquals(responses.xibClass(), main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void languageItemSwitchesTheListToTheItemsNextLanguage() {
        Menu menu = shadowOf(main).getOptionsMenu();
        android.view.MenuItem language = menu.findItem(R.id.action_language);
        // The item's title shows the language in use and moves to the next one when selected.
        assertEquals("en-GB", language.getTitle().toString());
        main.onOptionsItemSelected(language);
        SummaryListFragment list = (SummaryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("cy-GB", language.getTitle().toString());
        // The first row's name now comes in the other language.
        assertEquals("Log ymarfer myfyriol", list.getDataProvider().get(0).getName());
        // The choice is stored in the default shared preferences under selectedLanguage- plus the
        // screen's currentTitle.
        assertEquals("cy-GB", PreferenceManager.getDefaultSharedPreferences(main).getString("selectedLanguage-" + main.currentTitle, ""));
        main.onOptionsItemSelected(language); // and back
        assertEquals("Reflective practice log", list.getDataProvider().get(0).getName());
    }

    @Test
    public void dropboxBrowserOpensAndListsNothing() {
        // Started with the DROPBOX request code; app.settle returns the activity now in front.
        main.startActivityForResult(new Intent(main, DropboxBrowserActivity.class), MKMActivity.DROPBOX);
        DropboxBrowserActivity browser = (DropboxBrowserActivity) app.settle();
        ListView list = browser.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, browser.findViewById(R.id.progress).getVisibility());
        // AppRun.message() is still null after listing.
        assertTrue(AppRun.message() == null);
    }

    @Test
    public void dailyAlarmNotifiesOfTheOutbox() throws Exception {
        ScheduledAlarm alarm = shadowOf(main.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Repeats daily and first fires at 9:00 local time; only the hour and the minute of the
        // trigger are compared.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(List.of(9, 0), List.of(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        NotificationManager notifications = main.getSystemService(NotificationManager.class);

        // Firing the alarm while nothing is completed and unsent posts no notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        // Completing one item leaves exactly one unsent, so the single-item text formatted with 1
        // is expected.
        ItemSummary done = ItemSummary.selectByIdAndType("A-100", "MyProgressIndividualAssessment");
        done.setCompleted(true);
        done.update();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(String.format(main.getString(R.string.msg_outbox_notification_single), 1), shadowOf(n).getContentText());
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        // The last of the notification's saved intents opens the login activity.
        assertEquals(MyprogressLoginActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }
}
