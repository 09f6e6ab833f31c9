/*
 * Starts the app the way the launcher does, resolving the activity from the package's launch
 * intent rather than naming a class, and checks what the home screen sets up and which screens its
 * buttons open.
 */
package edu.pelvanix.cs123.rpgme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launcher that the manifest names starts the home screen: the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RPGMeActivityTest {

    @Test
    public void launcherShowsHomeScreenAndOpensFormAndSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest decides which activity this is, so the test follows any change to the
        // launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowActivity shadow = shadowOf(home);

        assertNotNull(home.findViewById(R.id.homeScreenView));
        // Starting the app creates the MyRpgCards folder in external storage, which saving a card
        // needs later.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MyRpgCards").isDirectory());

        home.findViewById(R.id.homeScreenView).performClick();
        // The home picture is clickable but must start nothing.
        assertNull(shadow.getNextStartedActivity());

        home.findViewById(R.id.Create_button).performClick();
        // getNextStartedActivity removes each intent as it is read, so every check sees only the
        // intent from the click just before it.
        assertEquals(rpgEditScreen.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.SettingsButton).performClick();
        assertEquals(EditPreferencesActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
