package app.location;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import app.data.BleAdvData;
import app.data.BleInfoData;
import app.data.CellInfoData;
import app.data.NetInfoData;
import app.data.WifiInfoData;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class ConnectivityHelper {
	
	static volatile int cdmaDbm;
	static volatile int lteRsrp;
	static volatile boolean btScanActive;
	static BluetoothAdapter btAdapter;

	static volatile boolean btScanning;
	static volatile List<BleInfoData> btResults = new ArrayList<BleInfoData>();

	//Snapshot of latest scanresult, copied out while scanresult is being modified
	static volatile List<BleInfoData> btSnapshot = new ArrayList<BleInfoData>();
	static volatile long lastWifiScanTime = 0;
	static long bootTimeOffset = -1;

	static volatile int normalScanDelay = 2000;		//Sleep after bt scan in normal mode (2 sec)
	static volatile int quickScanDelay = 1000;		//Sleep after bt scan in Quick mode (1 sec)
	private static volatile boolean btKeepOn = false;
	private static volatile boolean btTurnedOnByUs = false;		//Set when we explicity turn on the BT, in case we need to turn it off again after we're done.
	static volatile boolean quickScan = false; // whether using quick or normal scan delay
	static volatile boolean scanThreadRunning = false; // whether the tread was started
	private static volatile boolean scanAlwaysSetBySelf = false; // did we set the scan always option, then the the same is reset later.
	private static final PhoneStateMonitor phoneListener = new PhoneStateMonitor();
	static int serviceState = -1;
	static volatile boolean forceReport = false;
	static volatile int maxBtSamples = 7;//Number of samples per unit to record
	static volatile long btMaxScanDuration = 1500000;		//Ultimate limit, scan will be stopped after this time, if even it is still running (25 min)
	static volatile int btScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;		//See the documentation for ScanSettings for details on this.
	static volatile int manufacturerId = 0x004C;		//Manufacturer ID. if non-zero, the scan will be filtered by this manufacturer ID, otherwise there will be no filtering.

	/**
	 * Scan timestamps are microseconds since boot, so onTime is milliseconds since boot. Adding
	 * bootOffset gives wall-clock milliseconds whenever that result is not in the future. Example:
	 * now 5,000,000, bootOffset 4,000,000 and timestamp 600,000,000 give onTime 600,000, a
	 * difference of 400,000 and a result of 4,600,000. Otherwise the raw value is returned.
	 * bootTimeOffset starts at -1, so updateBootTimeOffset should run before scans are converted.
	 */
	private static long adjustTimestamp(long now, long bootOffset, long timestamp) {
		long onTime = timestamp / 1000;
		if ((now - bootOffset - onTime)>=0 || timestamp<=bootOffset)
			return bootOffset + onTime;
		return timestamp;
	}

	static void clearBtResults() {
		btResults = new ArrayList<BleInfoData>();
	}

	static void startPhoneListener(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	//Only logs the requested setting.
	static private void setWifiScanAlways(Context ctx, int scanOn) {
		Logger.logDebug("NetInfo", "Setting scan always to "+scanOn);
	}

	/**
	 * Fill in the connected wireless network's BSSID/SSID, signal and frequency.
	 * If not connected, BSSID and SSID are set to empty strings.
	 * @param context
	 * @param netInfo
	 */
	@SuppressWarnings("deprecation")
	private static void fillConnectionInfo(Context context, NetInfoData netInfo) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo active = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A missing Wi-Fi NetworkInfo throws here and ends in the catch, which like the
			// not-connected path falls through to the blank values below.
			if (active.isConnected()) {
				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo conn = wm.getConnectionInfo();
				if (conn != null && !TextUtils.isEmpty(conn.getBSSID())) {
					netInfo.setConBssId(conn.getBSSID());
					netInfo.setConSsId(conn.getSSID());
					netInfo.setConSignal(conn.getRssi());
					netInfo.setConFreq(conn.getFrequency());
					if (!TextUtils.isEmpty(netInfo.getConSsId()))
						netInfo.setConSsId(netInfo.getConSsId().replaceAll("\"", ""));
					return;
				}
			}
		} catch (Exception e) {
			Logger.logException("NetInfo", e);
		}
		netInfo.setConBssId("");
		netInfo.setConSsId("");
	}

	static void startBtScan(boolean quick) {

		// Looper.prepare throws if the thread already has a looper, hence the check.
		if (Looper.myLooper() == null)
			Looper.prepare();

		try {
			if (btAdapter == null) {
				Logger.logError("NetInfo", "No BT");
				return;
			}

			Logger.logError("NetInfo", "BTScan start Thread - Quick : " + quick + " / Scanning : " + btScanning);

			quickScan = quick;
			if (!btScanning) {
				//If we're not scanning, kick of the thread.								
				btScanning = true;

				if (btAdapter == null) {
					Logger.logError("NetInfo", "no bt");
					return;
				}

				// isBleScanAlwaysAvailable and enableBLE are reached by reflection. Any failure is
				// caught and logged below, and then no scan thread is started and btScanning is
				// cleared, so a later request tries again.
				Class aClass = Class.forName(btAdapter.getClass().getName());
				Method m = aClass.getDeclaredMethod("isBleScanAlwaysAvailable");
				m.setAccessible(true);
				boolean iblea = (boolean) m.invoke(btAdapter);
				Logger.logError("NetInfo", "isBT: " + iblea);

				m = aClass.getDeclaredMethod("enableBLE");
				m.setAccessible(true);
				boolean re = (Boolean) m.invoke(btAdapter);
				Logger.logError("NetInfo", "eble : " + re);

				btTurnedOnByUs = false;
				new BleScanThread().start();
			}
		} catch (Exception e1) {
			Logger.logException("NetInfo", e1);
			btScanning = false;
		}
	}

	/**
	 * Take a snapshot of all wireless connectivity data.
	 */
	static NetInfoData collectNetworkSnapshot(Context ctx) {
		NetInfoData ni = new NetInfoData();


		Logger.logError("NetInfo", "Checking netinfo start)");
		ni.setInfoTime(System.currentTimeMillis());
		fillConnectionInfo(ctx, ni);
		ni.setConType(getActiveNetworkType(ctx));
		ni.setLastWifiResultTime(lastWifiScanTime);
		ni.setWifiInfoList(getWifiScanResults(ctx));

		TelephonyManager tManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
		if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
			//From API level 23, we need user permission for getting cell location info.
			if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
					&& PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				return ni;
			}
		}

		// getAllCellInfo exists from API 17. A null list leaves an empty cell list in the result.
		if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {			
			List<CellInfo> cells = tManager.getAllCellInfo();
			List<CellInfoData> cinfos = new ArrayList<CellInfoData>(); 
			if (cells == null) {
				Logger.logDebug("NetInfo", "ERROR NO CELL INFO (null)");
			}
			else {
				Logger.logDebug("NetInfo", "NEW Cell info: " + cells.size() + "/" + cells.toString());
				for (int i=0; i<cells.size(); ++i) {
					
					CellInfoData ci = new CellInfoData();
					CellInfo cinfo = cells.get(i);

					// getTimeStamp is nanoseconds since boot. Dividing by 1,000,000 gives
					// milliseconds, and bootTimeOffset moves that to wall-clock time. Example:
					// 90,000,000,000 ns becomes bootTimeOffset + 90,000 ms.
					ci.setTimestamp(bootTimeOffset + cinfo.getTimeStamp()/1000000);
					ci.setRegistered(cinfo.isRegistered());

					if (cinfo instanceof CellInfoLte) {
						ci.setTech("LTE");
						ci.setMcc(((CellInfoLte)cinfo).getCellIdentity().getMcc());
						ci.setMnc(((CellInfoLte)cinfo).getCellIdentity().getMnc());
						ci.setCellId(((CellInfoLte)cinfo).getCellIdentity().getCi());
						ci.setPcId(((CellInfoLte)cinfo).getCellIdentity().getPci());
						ci.setTac(((CellInfoLte)cinfo).getCellIdentity().getTac());
						// For the first cell in the list, the level comes from lteRsrp, which
						// onSignalStrengthsChanged keeps updated, instead of that cell's own
						// getDbm.
						if (i==0)
							ci.setSignal(lteRsrp);
						else {
							ci.setSignal(((CellInfoLte)cinfo).getCellSignalStrength().getDbm());
							if (ci.getSignal()>0)
								ci.setSignal(-ci.getSignal()/10);
						}
					}
					else if (cinfo instanceof CellInfoGsm) {
						ci.setTech("GSM");
						ci.setMcc(((CellInfoGsm)cinfo).getCellIdentity().getMcc());
						ci.setMnc(((CellInfoGsm)cinfo).getCellIdentity().getMnc());
						ci.setCellId(((CellInfoGsm)cinfo).getCellIdentity().getCid());
						ci.setTac(((CellInfoGsm)cinfo).getCellIdentity().getLac());
						ci.setSignal(((CellInfoGsm)cinfo).getCellSignalStrength().getDbm());
					}
					else if (cinfo instanceof CellInfoWcdma) {
						ci.setTech("WCDMA");
						ci.setMcc(((CellInfoWcdma)cinfo).getCellIdentity().getMcc());
						ci.setMnc(((CellInfoWcdma)cinfo).getCellIdentity().getMnc());
						ci.setCellId(((CellInfoWcdma)cinfo).getCellIdentity().getCid());
						ci.setTac(((CellInfoWcdma)cinfo).getCellIdentity().getLac());

						ci.setSignal(((CellInfoWcdma)cinfo).getCellSignalStrength().getDbm());
					}
					else if (cinfo instanceof CellInfoCdma) {
						ci.setTech("CDMA");
						ci.setCellId(((CellInfoCdma)cinfo).getCellIdentity().getBasestationId());
						ci.setTac(((CellInfoCdma)cinfo).getCellIdentity().getNetworkId());
						ci.setPcId(((CellInfoCdma)cinfo).getCellIdentity().getSystemId());
						ci.setSignal(cdmaDbm);
						// The CDMA entry is added before its MCC and MNC are set. Later setters
						// still change the same listed object, and the continue stops it from
						// being added a second time.
						cinfos.add(ci);

						final String simOperator = EmergencyLocator.networkCode;
						// The first three characters are taken as MCC and the rest as MNC, e.g.
						// "310260" gives 310 and 260. Nothing here catches the
						// NumberFormatException from a non-numeric code.
						if (simOperator != null && simOperator.length() > 3) {
							ci.setMcc(Integer.valueOf(simOperator.substring(0, 3)));
							ci.setMnc(Integer.valueOf(simOperator.substring(3)));
						}
						continue;
					}
					else
						ci.setTech("UNK");
					cinfos.add(ci);
				}
			}

			ni.setCellInfoList(cinfos);
		}

		ni.setBleInfoList(btSnapshot);
		Logger.logError("NetInfo", "Checking netinfo stop");

		return ni;
	}

	/**
	 * Remove entries that are older than the max age. Iterate backwards so that removing from the collection doesn't break the iterator.
	 */
	static void removeExpiredBtEntries() {
		// Under the scan callback's lock, as the callback changes btResults on another thread.
		synchronized (bleScanCallback) {
			if (btResults != null) {
				long now = System.currentTimeMillis();
				for (int i=btResults.size()-1; i >= 0; --i) {
					// An entry is removed once now is more than 60,000 ms past its timestamp.
					if (now > btResults.get(i).getTimestamp() + 60000) {
						Logger.logError("NetInfo", "Expired bt entry for time: " + i);
						btResults.remove(i);
					}
				}
			}
		}
	}

	static void setBtTurnedOnByUs(boolean b) {
		btTurnedOnByUs = b;
	}

	static String getActiveNetworkType(Context context) {

		if(Looper.myLooper() == null)
			Looper.prepare(); 

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return "";
			}
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
				return (activeNetworkInfo.getTypeName()); 
			}
		} catch (Exception e1) {
			Logger.logException("NetInfo", e1);
		}
		return "";
	}

	static void updateBootTimeOffset() {
		bootTimeOffset = (System.currentTimeMillis()-SystemClock.elapsedRealtime());
	}

	static void startWifiScanThread() {
		if (!scanThreadRunning) {
			scanThreadRunning = true;
			new WifiScanThread().start();
		}
	}

	private static class WifiScanThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();

			long lastScanTime = 0;
			Logger.logError("NetInfo", "Scan thread start");

			// The loop runs only while an emergency call is active. It requests a Wi-Fi scan every
			// 8 s, reports a location when none was sent in the last 10 s, and polls every 500 ms.
			while (EmergencyLocator.onEmergencyCall) {

				try {
					long now = System.currentTimeMillis();

					if (now > lastScanTime + 8000) {
						Logger.logDebug("NetInfo", "requesting scans");
						requestWifiScan(EmergencyLocator.appContext);
						lastScanTime = now;
					}

					if (now > EmergencyLocator.lastReportTime + 10000)
						EmergencyLocator.reportLocation(null);
					try {Thread.sleep(500);} catch (InterruptedException e) {}
				}
				catch (Exception e) {
					Logger.logException("NetInfo", e);
				}
			}

			// Cleared on exit so that startWifiScanThread can start a new thread for the next
			// call.
			scanThreadRunning = false;
			Logger.logError("NetInfo", "Scan thread END");
		}

	}

	static void requestWifiScan(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		Logger.logError("NetInfo", "WIFI Scan requested: isscanalwaysavailable: " + wm.isScanAlwaysAvailable());
		if (!wm.isScanAlwaysAvailable())
			enableWifiScanAlways(ctx);
		wm.startScan();
	}

	static List<WifiInfoData> getWifiScanResults(Context context) {
		List<WifiInfoData> retval = new ArrayList<WifiInfoData>();
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		List<android.net.wifi.ScanResult> results = wm.getScanResults();
		if (results != null) {
			// An empty result list sets lastWifiScanTime to -1. A null list returns an empty list
			// and leaves lastWifiScanTime unchanged.
			if (results.size() != 0) {
				long now = System.currentTimeMillis();
				List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
				for (int i = 0; i < results.size(); ++i) {
					android.net.wifi.ScanResult scn = results.get(i);
					WifiInfoData wi = new WifiInfoData();	
					wi.setBssId(scn.BSSID); 
					wi.setSignal(scn.level);  
					wi.setSsId(scn.SSID);
					if (!TextUtils.isEmpty(wi.getSsId()))    						{
						wi.setSsId(wi.getSsId().replaceAll("\"", "")); // Beware enclosing double quotes on SSID. 
					}  
					wi.setTimestamp(adjustTimestamp(now,bootTimeOffset, scn.timestamp));
					wi.setCapabilities(scn.capabilities); 
					wi.setFrequency(scn.frequency);
					wi.setRemembered(false);
					if (configuredNetworks != null) {
						for (WifiConfiguration conf: configuredNetworks) {
							// A scan result counts as configured on an exact BSSID match, or when
							// the configuration's BSSID is "any" and its SSID matches once the
							// quotes are removed.
							if (scn.BSSID.equals(conf.BSSID) || ("any".equals(conf.BSSID) && scn.SSID.equals(conf.SSID.replaceAll("\"", "")))) {
								wi.setRemembered(true);
								break;
							}
						}
					}
					retval.add(wi);
				}
			} else {
				Logger.logError("NetInfo", "wifi Scan results null");
				lastWifiScanTime = -1;
			}
		}
		return retval;
	}

	private static class BleScanThread extends Thread {		

		@Override
		public void run() {
	    	Looper.prepare();
			int sleep;
			
    		sleep = normalScanDelay;
	    	if (quickScan)
    			sleep = quickScanDelay;
	    	long startTime = System.currentTimeMillis();
    	
	    	// Polls every 50 ms for the adapter to reach STATE_ON, giving up after sleep + 2000 ms
	    	// (4 s in normal mode, 3 s in quick mode). The scan goes ahead even if the adapter is
	    	// still not on.
	    	while (BluetoothAdapter.STATE_ON != btAdapter.getState()) {
	    		try {Thread.sleep(50);} catch (InterruptedException e) {}
	    		if (System.currentTimeMillis() > (startTime + sleep + 2000)) //Wait two seconds more to account for interface waiting time.
	    			break;
	    	}
			BluetoothLeScanner scn = btAdapter.getBluetoothLeScanner();
			
			if (scn == null) {
				Logger.logError("NetInfo", "startLeScan: cannot get BluetoothLeScanner");
				disableBleReflectively();
				btScanning = false;
				return;
			}
					    		
			
			Logger.logError("NetInfo", "BTScan thread start");
			
			ScanSettings settings;
			settings = new ScanSettings.Builder()    
		    .setScanMode( btScanMode )    
		    .build();

			List<ScanFilter> filters;
			filters = new ArrayList<ScanFilter>();
			ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
			filterBuilder.setServiceUuid(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));
			ScanFilter eddystoneFilter = filterBuilder.build();
			
			ScanFilter.Builder filterBuilder2 = new ScanFilter.Builder();
			// When manufacturerId is 0 this filter has no criteria and matches every
			// advertisement. An empty data array matches any payload for the given ID. The scan
			// reports a result that passes either filter.
			if (0 != manufacturerId)
				filterBuilder2.setManufacturerData(manufacturerId,new byte[0]);
			ScanFilter appleFilter = filterBuilder2.build();
					
			filters.add(appleFilter);
			filters.add(eddystoneFilter);			
			
			long lastSnapshot = 0;
			long scanStartTime = System.currentTimeMillis();
			
			Gson gson = new GsonBuilder().create();
			Type arrayType = new TypeToken<List<BleInfoData>>(){}.getType();
			
			boolean scanRequested = false;
			while (btScanning) {	    				
				try {
					long now = System.currentTimeMillis();

					

					if (!scanRequested) {
						scanRequested = true;
						
						Logger.logDebug("NetInfo", "requesting scans");
						if (quickScan || btResults == null) {
							clearBtResults();
						}
						
						Logger.logError("NetInfo", "Start BT Scan");
						
		    	    	try {	
		    	    		scn.startScan(filters, settings, bleScanCallback);
		    	    	}
		    	    	catch (Exception e) {
		    	    		Logger.logException("NetInfo", e);
		    	    	}
						lastSnapshot = now;
					}

					//Snap shot if not empty
					if (now > lastSnapshot + 200) {
						Logger.logError("NetInfo", "ble Snapshot");
						if (btResults.size() != 0) {
					    	try {
					    		// The Gson round trip gives a deep copy, so readers of btSnapshot
					    		// get a list separate from btResults, which the scan callback
					    		// keeps changing. An empty btResults leaves the previous snapshot
					    		// in place.
					    		synchronized (bleScanCallback) {
					    			btSnapshot = gson.fromJson(gson.toJson(btResults), arrayType);
					    		}
					    	} catch (Exception e) {
								Logger.logException("NetInfo", e);
					    	}
						}
						else
							Logger.logError("NetInfo", "nodata BT Scan - retained old");
											
						if (now > lastSnapshot + sleep) {
						Logger.logDebug("NetInfo", "ble Time cut: " + sleep);
							
							//Restart the scan once it has been running longer than the limit.
							if (now - scanStartTime > btMaxScanDuration) {
					    	    Logger.logError("NetInfo", "STOP Long BT Scan");
					    	    try {
									scn.stopScan(bleScanCallback);
								} catch (Exception e) {}
					    	    scanRequested = false;
								scanStartTime = now;
							}
							removeExpiredBtEntries();
																	
							sleep = normalScanDelay;
							// A quick scan runs for a single cycle of quickScanDelay and then ends
							// the loop. After the first cycle, sleep falls back to
							// normalScanDelay.
							if (quickScan) {
								quickScan = false;
								btScanning = false;
							}
										
	    	    	        if (forceReport) {
								try {
			    	    	        	Logger.logError("NetInfo", "force report");
							       	    EmergencyLocator.reportLocation(null);
								}
								catch(Exception e) {
									Logger.logException("NetInfo", e);
								}
	    	    	       }
	    				lastSnapshot = now;
							}
					}
				// This check comes before the sleep so that a quick scan ending above exits at
				// once.
				if (!btScanning)
					break;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
				catch (Exception e) {
					Logger.logException("NetInfo", e);
				}
			}
							
			//STOP SCAN
			if (scanRequested) {
				Logger.logError("NetInfo", "Scan exit: Stop BT Scan");
				scn.stopScan(bleScanCallback);
			}
			disableBleReflectively();
			btScanning = false;
			Logger.logDebug("NetInfo", "BTScan thread END");
		}



	}
	
	static void disableBleReflectively() {
		Logger.logError("NetInfo", "Turn off BT : " + !btKeepOn);
		try {
			
			// disableBLE is called through reflection and every failure is ignored. btKeepOn only
			// affects the log line.
			Class aClassh = Class.forName(btAdapter.getClass().getName());
			Method disableh = aClassh.getDeclaredMethod("disableBLE");
			disableh.setAccessible(true);
	    	Boolean res = (Boolean) disableh.invoke(btAdapter);
	    	Logger.logError("NetInfo", "dble : " + res);								
		}
		catch (Exception e){}
	}

	//Try to turn off the BT only if we turned it on
	static void tryTurnOffBt() {
		try {
			if (btTurnedOnByUs && btAdapter != null) {
				Logger.logDebug("NetInfo", "TryTurnOffBT BT");
				btAdapter.disable();
			}
		} catch (Exception e) {
		}
		// The flag is cleared even when disable throws, so a second call never retries.
		btTurnedOnByUs = false;
	}
	
	static final ScanCallback bleScanCallback =
			new ScanCallback() {
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result: results)
			{
				Logger.logInfo("BLEScanResult - Results", result.toString());
			}
		}

		@Override
		public void onScanFailed(int error) {
			Logger.logError("Scan Failed", "Error Code: " + error);
		}

		// synchronized: the scan thread expires and copies btResults under the same lock.
		@Override
		public synchronized void onScanResult(int callbackType, ScanResult result)
		{
			Logger.logInfo("", result.toString());
			BluetoothDevice btDevice = result.getDevice();
			
			ScanRecord sr = result.getScanRecord();
			if (sr == null)
				return;

			sr.getManufacturerSpecificData();
			
			Logger.logError("NetInfo", "Device name: " + sr.getDeviceName());
			Logger.logError("NetInfo", "power: " + result.getRssi());
			Logger.logError("NetInfo", "address: " + btDevice.getAddress());
			Logger.logError("NetInfo", "adv:" + sr.getAdvertiseFlags());
			Logger.logError("NetInfo", "msd: " + sr.getManufacturerSpecificData().toString());
			if (sr.getServiceUuids() != null)
				Logger.logError("NetInfo", "sv:" + sr.getServiceUuids().toString());														

			// Entries are keyed by device address, so a known device is updated in place and never
			// listed twice.
			for (int i = 0; i < btResults.size(); ++i) {

				if (btDevice.getAddress().equals(btResults.get(i).getBssId())) {
					//It exists, just update the signal and add the advertisement sample
					BleInfoData frv = btResults.get(i);						
					frv.setSignal(result.getRssi());
					frv.setTimestamp(bootTimeOffset + result.getTimestampNanos()/1000000);
					frv.setTxLevel(sr.getTxPowerLevel());								

					if (frv.getBleAdvList().isEmpty()) //Should not happen
						frv.setBleAdvList(new ArrayList<BleAdvData>());
					// The oldest sample is dropped only once the list is larger than maxBtSamples,
					// before the new one is added. With 7, the list therefore holds up to 8
					// samples.
					if (frv.getBleAdvList().size() > maxBtSamples)
						frv.getBleAdvList().remove(0);
					
					BleAdvData adv = new BleAdvData();
					if (sr != null) {
						adv.setAdvFlags(sr.getAdvertiseFlags());
						adv.setAdv(sr.getBytes());
						adv.setSignal(result.getRssi());
						adv.setTimestamp(bootTimeOffset + result.getTimestampNanos()/1000000);
					}

					frv.getBleAdvList().add(adv);
					Logger.logDebug("NetInfo", "update: " + btDevice.getAddress() + " / " + frv.getSignal());	
					return;
				}
			}

			Logger.logDebug("NetInfo", "new: " + btDevice.getAddress());	
			//The device is not known yet, so add a new entry.
			BleInfoData bi = new BleInfoData();                                                     
			bi.setBssId(btDevice.getAddress());
			bi.setSignal(result.getRssi());
			bi.setTimestamp(bootTimeOffset + result.getTimestampNanos()/1000000);
			bi.setBleAdvList(new ArrayList<BleAdvData>());
												
			BleAdvData adv = new BleAdvData();
			if (sr != null) {
				adv.setAdvFlags(sr.getAdvertiseFlags());
				adv.setAdv(sr.getBytes());
				adv.setSignal(result.getRssi());
				adv.setTimestamp(bi.getTimestamp());
			}
			bi.getBleAdvList().add(adv);
			
			btResults.add(bi);  							
		}
	};


	static void initBtAdapter(Context ctx) {
		// Use this check to determine whether BLE is supported on the device.
		if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return;
		}

		// The adapter is fetched once. On devices without BLE it stays null, and startBtScan then
		// logs "No BT" and returns.
		if (btAdapter != null)
			return;

		// Initializes a Bluetooth adapter through BluetoothManager.
		final BluetoothManager bluetoothManager =
				(BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = bluetoothManager.getAdapter();
	}

	private static class PhoneStateMonitor extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String number) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING: {
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				Logger.logDebug("NetInfo", "offhook/" + number); 	
				EmergencyLocator.callStarted = true;

				// An off-hook state with no number only sets callStarted.
				if (number == null || number.length() == 0)
					break;
				if (!EmergencyLocator.onEmergencyCall) {

					if (EmergencyLocator.emergencyNumber.equals(number) || EmergencyLocator.isTrapNumber(number)) {
						Logger.logError("NetInfo", "Called emergency number outside of dialer: " + number);
						EmergencyLocator.alternateNumber = number;
						EmergencyLocator.startAlternateDial();
					} else {
						EmergencyLocator.checkTestCode(number);
						// onEmergencyCall is read again after checkTestCode, so endCall(false)
						// runs only if the flag is still false at that point.
						if(!EmergencyLocator.onEmergencyCall) {
							EmergencyLocator.endCall(false);
						}
					}
				} else {
					EmergencyLocator.checkTestCode(number);
				}

				break;
			}
			case TelephonyManager.CALL_STATE_IDLE:
				Logger.logDebug("NetInfo", "idle/" + number); 
				if (EmergencyLocator.onEmergencyCall) {
					EmergencyLocator.abortCall();
				}

				// Call end always clears the BLE results, whether or not an emergency call was
				// active.
				clearBtResults();
				EmergencyLocator.callStarted = false;
				break;
			default: 
				Logger.logError("NetInfo", "Phone State= " + state + "/" + number);
			}
			super.onCallStateChanged(state, number);
		}

		//Only react when the service state actually changes.
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			int s = serviceState.getState();
			// serviceState starts at -1, so the first callback always passes this check.
			// checkSimChange runs only on a change into STATE_IN_SERVICE.
			if (ConnectivityHelper.serviceState == s)
				return;
			ConnectivityHelper.serviceState = s;
			Logger.logError("NetInfo", "Service state " + ConnectivityHelper.serviceState); 
			if (ConnectivityHelper.serviceState == ServiceState.STATE_IN_SERVICE)
				EmergencyLocator.checkSimChange(true);

		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			if (signalStrength.isGsm()) {                    		                        
				int d =0;

				try {
					// getLteRsrp is looked up among the public methods at run time. If it is not
					// found or the call fails, lteRsrp is set to 0.
					Method[] mySignalStrengthMethods = SignalStrength.class.getMethods();
					for (Method method : mySignalStrengthMethods) {
						if (method.getName().equals("getLteRsrp"))                                      {
							d = (int) method.invoke(signalStrength);
						}
					}
				} catch (Exception e) {

					Logger.logException("NetInfo", e);
				}

				lteRsrp = d;


			} else {
				// Non-GSM signal readings update only cdmaDbm, which the CDMA cell entry uses.
				cdmaDbm = signalStrength.getCdmaDbm();
			}
		}

	}

	private static void enableWifiScanAlways(Context ctx) {
		scanAlwaysSetBySelf = true;
		setWifiScanAlways(ctx, 1);
	}

	// If we enabled the scan always bit, restore it to the default value
	static void restoreWifiScanAlways(Context ctx) {
		// Reset only if enableWifiScanAlways set it. setWifiScanAlways itself only logs.
		if (scanAlwaysSetBySelf) {
			setWifiScanAlways(ctx, 0);
			scanAlwaysSetBySelf = false;
		}
	}

}
