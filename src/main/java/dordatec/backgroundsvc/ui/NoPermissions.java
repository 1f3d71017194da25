/*
 * Gates the app behind a battery-optimization exemption and five runtime permissions, and forwards
 * to MainActivity once all are granted. The button starts askForPermissions, which on Android M
 * and later first asks for the exemption and otherwise requests the permissions with request code
 * 1. Both the battery screen (code 2, routed through onActivityResult) and the permission dialog
 * (code 1) end in onRequestPermissionsResult. From there the flow either loops back into
 * askForPermissions, shows a rationale snackbar, or moves on to MainActivity.
 */
package dordatec.backgroundsvc.ui;

import accu911.backgroundsvc.R;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

public class NoPermissions extends AppCompatActivity {

    void askForPermissions() {
        // The exemption check runs on every call, so the permission request is reached only once
        // the app is exempt or the device is below M.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!powerManager.isIgnoringBatteryOptimizations(getPackageName()))) {
            // Returns straight away; onActivityResult with request code 2 goes on in
            // onRequestPermissionsResult: the permissions once exempt, else the rationale.
            startActivityForResult(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + getPackageName())), 2);
            return;
        }
        try {
            // The request code 1 here is the value onRequestPermissionsResult tests to tell this
            // dialog's answer from the battery screen's.
            String[] permissions = new String[5];
            permissions[0] = "android.permission.ACCESS_FINE_LOCATION";
            permissions[1] = "android.permission.ACCESS_COARSE_LOCATION";
            permissions[2] = "android.permission.READ_PHONE_STATE";
            permissions[3] = "android.permission.BLUETOOTH_ADMIN";
            permissions[4] = "android.permission.PROCESS_OUTGOING_CALLS";
            ActivityCompat.requestPermissions(this, permissions, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the system details page for this package, the only place left to grant a permission
     * the user has refused for good.
     */
    void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the battery-optimization screen: continue the permission flow
        if (requestCode == 2) {
            // The empty arrays are never read, because the code 2 branch only queries the power
            // manager.
            onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_permissions);
        ((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoPermissions.this.askForPermissions();
            }
        });
        ((Button) findViewById(R.id.policy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the privacy_url string in whatever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(android.net.Uri.parse(getString(R.string.privacy_url)));
                NoPermissions.this.startActivity(i);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            if (requestCode == 2) {
                // Exemption now granted: go straight on to the runtime permission request.
                if (((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
                    askForPermissions();
                    return;
                }
                // The exemption is still refused. OK restarts askForPermissions, which opens the
                // battery screen again.
                Snackbar snak = Snackbar.make(findViewById(R.id.button), R.string.bat_permission_rationale, Snackbar.LENGTH_INDEFINITE);
                snak.setAction(android.R.string.ok, new View.OnClickListener() {

                    @Override
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onClick(View view) {
                        NoPermissions.this.askForPermissions();
                    }
                });
                snak.show();
            }
        } else if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                // The first denied result decides the outcome. All permissions must be granted
                // before moving on.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // Android reports true here while the user may still be asked again. The
                    // method then returns quietly, so the main button can repeat the request.
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        return;
                    }
                    // With no rationale due, the permission is blocked from further dialogs, so OK
                    // leads to app settings instead.
                    Snackbar snack = Snackbar.make(findViewById(R.id.button), R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE);
                    snack.setAction(android.R.string.ok, new View.OnClickListener() {

                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onClick(View view) {
                            NoPermissions.this.openAppSettings();
                        }
                    });
                    snack.show();
                    return;
                }
            }
            // Only reached when every entry is PERMISSION_GRANTED. finish() removes this screen so
            // Back does not return to it.
            Intent forw1 = new Intent(getApplicationContext(), MainActivity.class);
            forw1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(forw1);
            finish();
        }
    }
}
