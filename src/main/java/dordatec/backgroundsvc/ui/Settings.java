/*
 * Shows the app's settings and about screen, with a support link, a privacy link and a version
 * line. On Samsung devices running M or later it also offers a shortcut to the system battery
 * manager. That shortcut appears only when one of two explicit intents built at construction
 * resolves to an activity. Its button opens a non-cancelable dialog whose OK launches the first
 * intent and falls back to the second.
 */
package dordatec.backgroundsvc.ui;

import accu911.backgroundsvc.R;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import app.location.EmergencyLocator;

public class Settings extends AppCompatActivity {

    /**
     * Both intents are filled in by the instance initializer before onCreate runs. They are used
     * twice: once to decide if the section shows, and again to launch it.
     */
    Intent smartManagerIntent;
    Intent loolBatteryIntent;

    /**
     * True when the package manager finds at least one activity able to take this explicit intent.
     */
    private boolean isIntentResolvable(Intent intent){
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY );
        if (resolveInfoList.size() >0){
            return true;
        }
        return false;
    }

    {

        // The same activity class is addressed in two different packages, so whichever package the
        // device carries can be matched.
        smartManagerIntent = new Intent();
        smartManagerIntent.setComponent(new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));

        loolBatteryIntent = new Intent();
        loolBatteryIntent.setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
    }

    void launchSamsungBatterySettings(){
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                try {
                    // If the first component is absent, startActivity throws and the second is
                    // tried. If that one throws too, the outer catch shows the toast.
                    startActivity(smartManagerIntent);
                } catch (Exception e) {
                    startActivity(loolBatteryIntent);
                }

            }
        }catch (Exception e){

            Toast.makeText(Settings.this, "Samsung Smart manager not installed on this device", Toast.LENGTH_LONG).show();
        }
    }

    void showInstallSamsungDialog(){
        AlertDialog.Builder dialogue = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through OK, which always goes on to launch the
        // battery screen.
        dialogue.setCancelable(false);

        dialogue.setMessage( getString( R.string.sam_inst, getString( R.string.app_name) ) );

        dialogue.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which){

                launchSamsungBatterySettings();

            }
        });

        dialogue.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((Button) findViewById(R.id.sup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent forw1 = new Intent(getApplicationContext(), Info.class);
                forw1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(forw1);
            }
        });

        // Any failing condition hides the section with INVISIBLE, which keeps its layout space,
        // and leaves the samset button without a listener.
        if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && Build.MANUFACTURER.toLowerCase().equals("samsung") &&
                ( isIntentResolvable(smartManagerIntent)|| isIntentResolvable(loolBatteryIntent) )
        ){
            ((Button) findViewById(R.id.samset)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showInstallSamsungDialog();
                }
            });
        }
        else{ ((LinearLayout) findViewById(R.id.samsung)).setVisibility(View.INVISIBLE); };



        PackageInfo pInfo;
        // The leading newline puts the version on its own line. With versionName 2.0 and
        // versionCode 15 the text becomes the copy string, a newline, "2.0 / 15 / ", then the
        // locator version. If the lookup fails, only the newline is added.
        String verNum = "\n";
        PackageManager packageManager = getPackageManager();
        try {
            pInfo = packageManager.getPackageInfo(getPackageName(),0);
            verNum += "" + pInfo.versionName + " / " + pInfo.versionCode + " / " + EmergencyLocator.getVersion( );
        }catch(Exception e) {
        }
        ((TextView) findViewById(R.id.copy)).setText( getString( R.string.copy ) + verNum );



        ((Button) findViewById(R.id.policy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(android.net.Uri.parse(getString(R.string.privacy_url)));
                startActivity(i);
            }
        });
    }
}
