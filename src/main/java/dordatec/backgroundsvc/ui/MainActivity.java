/*
 * Launcher screen. It publishes the app context, starts the background service and wires four
 * buttons to their screens. Each time it resumes, it checks every permission in PERMISSIONS and
 * hands off to NoPermissions on the first one missing. Otherwise it refreshes the location mode
 * and opens Error unless the mode is high accuracy.
 */
package dordatec.backgroundsvc.ui;

import accu911.backgroundsvc.R;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.location.EmergencyLocator;
import dordatec.backgroundsvc.dordatecService;

/**
 * The launcher: starts the service and leads to the other screens
 */
public class MainActivity extends AppCompatActivity {

    /**
     * 0 lets the profile screen load the profile
     */
    public static int numberStatus = 0;

    // The runtime permissions NoPermissions asks for
    static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here as well as in the service, so static sdk code has a context even before the
        // service's onCreate runs.
        EmergencyLocator.appContext = getApplicationContext();
        // Starting a service that already runs does not create it again, so Sdk.start runs only
        // from the first creation.
        startService(new Intent(this, dordatecService.class));
        setContentView(R.layout.activity_main);

        openOnClick(R.id.profile, Info.class);
        openOnClick(R.id.settings, Settings.class);
        openOnClick(R.id.help, Help.class);
        openOnClick(R.id.about, About.class);
    }

    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (String permission : PERMISSIONS) {
            // The first missing permission ends the check; finish removes this screen, so going
            // back does not return to it without the permissions.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, NoPermissions.class));
                finish();
                return;
            }
        }

        // This refreshes the static locationMode, which would otherwise hold a stale or default
        // value.
        dordatecService.checkDeviceStates();
        // Any mode other than high accuracy, such as battery saving or device only, leads to
        // Error. Because the check repeats on every resume, Error opens again until the mode
        // changes.
        if (dordatecService.locationMode != android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
            startActivity(new Intent(this, Error.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item opens SettingsActivity, a different screen from the Settings class the
        // button opens.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
