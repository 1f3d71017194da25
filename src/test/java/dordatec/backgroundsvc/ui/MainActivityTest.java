/*
 * Tests the main screen, which starts the background service on launch, opens one screen per
 * button and the settings screen from its menu. When a needed permission is missing it sends the
 * user to the permissions screen and closes itself; when location accuracy is too low it opens the
 * error screen but stays open. Each test starts the server for device "main-1" and keeps the
 * application to read which services and screens were started.
 */
package dordatec.backgroundsvc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings.Secure;
import android.widget.Button;

import accu911.backgroundsvc.R;
import app.location.TestServer;
import appserver.AppServer;
import dordatec.backgroundsvc.dordatecService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    AppServer server;
    Application app;

    @Before
    public void start() throws Exception {
        server = TestServer.start("main-1");
        // The same application the activities run in, used to read the services they start.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void mainScreenStartsTheServiceAndEachButtonOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the main screen is enough to start the background service.
        assertEquals(dordatecService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With permissions and location as set up, launch opens no other screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        int[] buttons = {R.id.profile, R.id.settings, R.id.help, R.id.about};
        String[] labels = {"Profile", "Settings", "Help", "About"};
        Class<?>[] screens = {Info.class, Settings.class, Help.class, About.class};
        // buttons, labels and screens are paired by index.
        for (int i = 0; i < buttons.length; i++) {
            Button button = main.findViewById(buttons[i]);
            assertEquals(labels[i], button.getText().toString());
            button.performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each opened screen is also built from its intent, so it must start without error.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup();
        }

        // The menu's settings item opens SettingsActivity, not the Settings screen the button
        // opens.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(SettingsActivity.class, next).setup();
    }

    @Test
    public void missingPermissionOrLowAccuracyLeadsAway() {
        // Denying one permission is enough to leave for the permissions screen, and the main
        // screen closes.
        shadowOf(app).denyPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(NoPermissions.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS);
        // Permission is back but location is battery saving, so the error screen opens and the
        // main screen stays open.
        Secure.putInt(app.getContentResolver(), Secure.LOCATION_MODE, Secure.LOCATION_MODE_BATTERY_SAVING);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Error.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());
    }
}
