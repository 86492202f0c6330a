package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The app's start: the manifest's launcher activity, the home screen, opens under Robolectric and
 * lists the modules. README's start command runs this class and reads what it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the launcher activity that the manifest names, as a device would. */
    static Activity startApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    static ListView homeList(Activity home) {
        return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Chooses the module with the title on the home screen. */
    static void open(Activity home, String title) {
        ListView list = homeList(home);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("not on the home screen: " + title);
    }

    @Test
    public void startsOnTheHomeScreenListingTheModules() throws Exception {
        FeedHost.serve(8766, new java.io.File("stubs/feeds/podcast"));
        Activity home = startApp();
        ListView list = homeList(home);
        StringBuilder shown = new StringBuilder("Home screen lists:");
        String[] titles = new String[list.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.valueOf(list.getItemAtPosition(i));
            shown.append("\n  ").append(titles[i]);
        }
        System.out.println(shown);
        assertEquals(Arrays.asList(home.getResources().getStringArray(R.array.activity_000_titles)), Arrays.asList(titles));
        assertTrue(Arrays.asList(titles).contains("Email us"));
    }

    @Test
    public void emailModuleStartsAnEmailFromTheSettings() throws Exception {
        Activity home = startApp();
        open(home, "Email us");
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:contact@example.com", email.getData().toString());
        assertEquals("contact@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sent from the app.", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
