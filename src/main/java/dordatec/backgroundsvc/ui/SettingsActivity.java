/*
 * Builds a two-entry preference screen in code for choosing the API type and the API domain. Each
 * list preference is keyed "type" or "domain" and saves its choice into the default shared
 * preferences. Its summary starts from the stored value, or a fallback, and follows each new pick.
 * onCreate must call buildPreferences before setPreferenceScreen, because root is only assigned
 * there.
 */
package dordatec.backgroundsvc.ui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    /**
     * Used as both the shown entries and the stored values, so the saved string is exactly the
     * label chosen.
     */
    public static final String apiTypes[] = new String[] {
            "sandbox",
            "rnd",
            "dev",
            "alpha",
            "beta",
            "production",
            "sgtest",
    };
    /**
     * Index 1 is the fallback summary for the domain preference when nothing is stored.
     */
    public static final String apiDomains[] = new String[] {
            ".primaryapi.example",
            ".oemapi.example"
    };

    PreferenceScreen root;

    private void buildPreferences(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Fills the field that onCreate passes to setPreferenceScreen. That call would get null if
        // this method had not run.
        this.root = getPreferenceManager().createPreferenceScreen(this);

        ListPreference apiServer = new ListPreference(this);
        apiServer.setEntries(SettingsActivity.apiTypes);
        apiServer.setEntryValues(SettingsActivity.apiTypes);
        apiServer.setDialogTitle("API Type");
        apiServer.setKey( "type" );
        apiServer.setTitle( "API Type" );
        // The summary is read once here, falling back to "production" when no "type" key is
        // stored. After that the change listener keeps it up to date.
        apiServer.setSummary( prefs.getString("type", "production") );
        apiServer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true accepts the change, so the new value is saved under the key while
                // the summary shows it at once.
                preference.setSummary(newValue.toString());
                return true;
            }
        });
        root.addPreference(apiServer);

        ListPreference domain = new ListPreference(this);
        domain.setEntries(apiDomains);
        domain.setEntryValues(apiDomains);
        domain.setDialogTitle("Choose domain");
        domain.setKey( "domain" );
        domain.setTitle( "Domain" );
        domain.setSummary( prefs.getString( "domain", apiDomains[ 1 ] ) );
        domain.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                return true;
            }
        });
        root.addPreference( domain );

    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            Log.e("PREF", "Settings?");
            super.onCreate(savedInstanceState);
            buildPreferences();
            setPreferenceScreen(this.root);
    }


}
