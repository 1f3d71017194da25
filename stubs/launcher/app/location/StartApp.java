/*
 * The start command's launcher (mvn -B test-compile exec:exec): it plays the host's part for the
 * app under Robolectric, which stands in for the phone. It starts the server stand-in
 * (stubs/server) on port 8443 of this machine and points the sdk at it, sets the phone up as one
 * ready for the app (permissions granted, location in high accuracy mode, a SIM), starts the
 * background service as Android would, launches MainActivity and prints what its screen shows.
 */
package app.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;
import dordatec.backgroundsvc.dordatecService;
import dordatec.backgroundsvc.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The phone: Bluetooth LE, the public folders on the external storage, the app's permissions
     * granted, location in high accuracy mode, a SIM of network 310260
     */
    public static void setUpPhone(String deviceId) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.PROCESS_OUTGOING_CALLS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("310260");
    }

    @Test
    public void launch() throws Exception {
        AppServer server = new AppServer(8443);
        WebHelpers.mBaseUrl = server.url();
        setUpPhone("launcher-device");

        Robolectric.buildService(dordatecService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Main screen (" + main.getTitle() + "):");
        printTexts(main.getWindow().getDecorView());
        System.out.println("  finishing: " + main.isFinishing() + ", next screen: " + shadowOf(main).getNextStartedActivity());
        server.stop();
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown())
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
