/*
 * Blocking screen shown while location is unavailable or not in high-accuracy mode. While the
 * activity is resumed, a background thread polls every 500 ms. Each poll closes the screen once
 * dordatecService reports location on in high-accuracy mode, and otherwise refreshes the Wi-Fi,
 * Bluetooth and location status views. onPause sets the paused flag, which ends the loop, and each
 * onResume clears it and starts a new polling thread.
 */
package dordatec.backgroundsvc.ui;

import accu911.backgroundsvc.R;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dordatec.backgroundsvc.dordatecService;

/**
 * Handle error when bluetooh & wifi is off
 */
public class Error extends AppCompatActivity
{
	/**
	 * Volatile so the polling thread sees the value that onPause and onResume write on the UI
	 * thread.
	 */
	volatile boolean paused= false;
	
	private final static Handler handler= new Handler();

	
	@Override
	public void onBackPressed()
	{
		// Prevent user from escaping this screen with the back button.
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		paused= true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		paused= false;
		startPolling();
	}
	
	/** update every .5s while not paused - exit Error once location is on with high accuracy */
	void startPolling()
	{
		new Thread()
		{
			public void run()
			{
				Looper.prepare();
				while (false==paused)
				{
					// paused is checked only after each sleep and update, so one more update can
					// run after the activity pauses.
					try { Thread.sleep(500); } catch (InterruptedException e) {};
					updateStatusIcons();
				}
			}
		}.start();
	}
	
	boolean isWifiEnabled()
	{
		WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE); 
		// Wi-Fi counts as on if the radio is enabled or if scanning stays available while the
		// radio is off.
		return wifiMgr.isWifiEnabled() || wifiMgr.isScanAlwaysAvailable();
	}
	
	boolean isBluetoothEnabled()
	{
		BluetoothManager btMgr= (BluetoothManager)getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		// Returns false when the device has no Bluetooth adapter.
		return null!=btMgr.getAdapter()?btMgr.getAdapter().isEnabled():false;
	}

	void updateStatusIcons() 
	{
		// Check if location service should no longer be disabled
		dordatecService.checkDeviceStates();
		// checkDeviceStates refreshes the shared static fields before they are read; the screen
		// closes only when both conditions hold.
		if (dordatecService.locationEnabled && dordatecService.locationMode== Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) 
			finish();

		final boolean wifiEnabled= isWifiEnabled();
		final boolean bluetoothEnabled= isBluetoothEnabled();;
		
		// The enabled states are read on the polling thread, and only the view changes are posted
		// through the shared handler.
		handler.post(new Runnable()
		{
			public void run()
			{
				TextView wifi= (TextView)findViewById(R.id.wifierror);
				if (wifiEnabled) 
					wifi.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.wifiicon, 0, R.drawable.checksmall);
				else
					wifi.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.wifiicon, 0, R.drawable.error);
				
				TextView bt= (TextView)findViewById(R.id.bterror);
				if (bluetoothEnabled)
					bt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bluetooth, 0, R.drawable.checksmall);
				else
					bt.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bluetooth, 0, R.drawable.error);
				
				TextView loc= (TextView)findViewById(R.id.locoff);
				// Shows the "location off" message when location is disabled, otherwise the
				// low-accuracy message, because an enabled mode other than high accuracy also
				// keeps this screen open.
				loc.setText(!dordatecService.locationEnabled ? R.string.locoff: R.string.lowaccuracy);
			}
		});
	}
}
