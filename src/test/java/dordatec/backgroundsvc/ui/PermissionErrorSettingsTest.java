/*
 * Tests the permissions screen, the error screen, the Settings screen and the api settings screen.
 * Each test only sets up the phone as device "screens-1", with no server. The permissions screen
 * first asks for the battery optimisation exemption, then for the permissions, and only then
 * returns to the main screen; refusals lead to snackbars with a way to ask again. The error screen
 * tracks wifi, bluetooth and location mode as they change and closes once location is high
 * accuracy. The settings tests cover the versions line, a row shown only for one phone maker, and
 * the api type and domain the sdk builds its url from.
 */
package dordatec.backgroundsvc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import accu911.backgroundsvc.R;
import app.location.Sdk;
import app.location.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionErrorSettingsTest {
    Application app;

    @Before
    public void setUpPhone() {
        // Sets up the phone without a server, as these screens send no requests.
        app = TestServer.phone("screens-1");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Each screen with a policy link must open the privacy url in a viewer.
     */
    private static void assertOpensPrivacyPolicy(Activity screen) {
        screen.findViewById(R.id.policy).performClick();
        Intent policy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(screen.getString(R.string.privacy_url), policy.getDataString());
    }

    @Test
    public void noPermissionsAsksForTheBatteryExemptionThenThePermissions() {
        NoPermissions screen = Robolectric.buildActivity(NoPermissions.class).setup().get();
        // The first step asks for the battery exemption with request code 2 and a package: uri.
        screen.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult battery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2, battery.requestCode);
        assertEquals("package:" + app.getPackageName(), battery.intent.getDataString());

        // Back without the exemption: the rationale, whose OK asks again
        shadowOf(screen).receiveResult(battery.intent, Activity.RESULT_CANCELED, null);
        // Runs the looper so the snackbar shows; no request follows until its action is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(screen.getString(R.string.bat_permission_rationale), text(screen, com.google.android.material.R.id.snackbar_text));
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        battery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2, battery.requestCode);

        // Once the exemption is in, an OK result moves on to the 5 permissions, with request code
        // 1.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(screen).receiveResult(battery.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(5, request.requestedPermissions.length);

        // A new int[5] is all zeros, which is PERMISSION_GRANTED, so every permission is granted
        // and the main screen opens.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[5]);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deniedPermissionShowsTheRationaleOnlyWhenTheSystemWillNotAskAgain() {
        NoPermissions screen = Robolectric.buildActivity(NoPermissions.class).setup().get();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        // 0 grants fine location and -1, PERMISSION_DENIED, refuses phone state.
        int[] denied = {0, -1};
        // While the system would still explain the permission itself, the screen shows nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        screen.onRequestPermissionsResult(1, permissions, denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.findViewById(com.google.android.material.R.id.snackbar_text));

        // Once the system won't ask again, the snackbar's action opens the app's details settings
        // instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        screen.onRequestPermissionsResult(1, permissions, denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.permission_rationale), text(screen, com.google.android.material.R.id.snackbar_text));
        screen.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        assertFalse(screen.isFinishing());

        assertOpensPrivacyPolicy(screen);
    }

    private static int bottomIcon(Activity screen, int id) {
        // Index 3 of the compound drawables is the bottom one; its resource id tells check from
        // error.
        return shadowOf(((TextView) screen.findViewById(id)).getCompoundDrawables()[3]).getCreatedFromResId();
    }

    @Test
    public void errorShowsTheStatesAndClosesOnceLocationIsHighAccuracy() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wifi on, bluetooth off and battery saving location are the first states to show.
        wifi.setWifiEnabled(true);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().disable();
        Secure.putInt(app.getContentResolver(), Secure.LOCATION_MODE, Secure.LOCATION_MODE_BATTERY_SAVING);
        ActivityController<Error> controller = Robolectric.buildActivity(Error.class).setup();
        Error screen = controller.get();
        // The icons are set after setup, so the looper runs until the wifi row has one.
        TestServer.waitFor(() -> ((TextView) screen.findViewById(R.id.wifierror)).getCompoundDrawables()[3] != null);
        assertEquals(R.drawable.checksmall, bottomIcon(screen, R.id.wifierror));
        assertEquals(R.drawable.error, bottomIcon(screen, R.id.bterror));
        assertEquals(screen.getString(R.string.lowaccuracy), text(screen, R.id.locoff));
        // Back does not close the error screen while location is not high accuracy.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        wifi.setWifiEnabled(false);
        // Wifi off and scanning not always available shows wifi as an error.
        shadowOf(wifi).setIsScanAlwaysAvailable(false);
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        Secure.putInt(app.getContentResolver(), Secure.LOCATION_MODE, Secure.LOCATION_MODE_OFF);
        // The screen follows the changes without being rebuilt, so the wait is on its own text.
        TestServer.waitFor(() -> screen.getString(R.string.locoff).equals(text(screen, R.id.locoff)));
        assertEquals(R.drawable.error, bottomIcon(screen, R.id.wifierror));
        assertEquals(R.drawable.checksmall, bottomIcon(screen, R.id.bterror));

        // High accuracy makes the screen close itself.
        Secure.putInt(app.getContentResolver(), Secure.LOCATION_MODE, Secure.LOCATION_MODE_HIGH_ACCURACY);
        TestServer.waitFor(screen::isFinishing);
        controller.pause();
    }

    @Test
    public void settingsShowsTheVersionsAndHidesTheSamsungRowElsewhere() {
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        // Settings adds a third part after the version name and code that About shows.
        assertEquals(screen.getString(R.string.copy) + "\n1.0 / 1 / 1.0", text(screen, R.id.copy));
        // The maker-specific row is hidden on the default phone.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.samsung).getVisibility());
        screen.findViewById(R.id.sup).performClick();
        assertEquals(Info.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertOpensPrivacyPolicy(screen);
    }

    @Test
    public void samsungRowOpensTheBatteryScreenOrToastsOnceItIsGone() {
        ShadowBuild.setManufacturer("samsung");
        ComponentName battery = new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(battery);
        // Makes startActivity fail when no activity resolves the intent, which the second pass
        // relies on.
        shadowOf(app).checkActivities(true);
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.samsung).getVisibility());

        // The first pass opens the battery screen, which is then removed, so the second pass finds
        // nothing to open.
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.samset).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.sam_inst, screen.getString(R.string.app_name)),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (i == 0) {
                assertEquals(battery, shadowOf(screen).getNextStartedActivity().getComponent());
                shadowOf(app.getPackageManager()).removeActivity(battery);
            }
        }
        // The second OK starts nothing and shows a toast instead.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Samsung Smart manager not installed on this device", ShadowToast.getTextOfLatestToast());
    }

    /** What the list dialog does when the user picks the value */
    private static void choose(ListPreference preference, String value) {
        // Sets the index the dialog would record, then closes it as if OK was pressed, which
        // stores the value.
        ReflectionHelpers.setField(preference, "mClickedDialogEntryIndex", preference.findIndexOfValue(value));
        ReflectionHelpers.callInstanceMethod(preference, "onDialogClosed", ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    @Test
    public void apiSettingsStoreTypeAndDomainThatTheSdkThenUses() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference type = (ListPreference) screen.findPreference("type");
        ListPreference domain = (ListPreference) screen.findPreference("domain");
        // The defaults show as summaries before anything is chosen.
        assertEquals("production", type.getSummary());
        assertEquals(".oemapi.example", domain.getSummary());

        choose(type, "dev");
        choose(domain, ".primaryapi.example");
        assertEquals("dev", type.getSummary());
        assertEquals(".primaryapi.example", domain.getSummary());
        // The choice lands in the default preferences under the preference's key.
        assertEquals("dev", PreferenceManager.getDefaultSharedPreferences(app).getString("type", null));

        // The sdk builds its base url from the scheme, then the type, then the domain, so dev and
        // .primaryapi.example give the url asserted below.
        Sdk.start();
        assertEquals("https://dev.primaryapi.example", TestServer.baseUrl());
    }
}
