/*
 * Robolectric tests that drive emergency sessions through the phone listener the started service
 * registers, against the test server returned by TestServer. That server records each posted
 * payload by script, which the tests read back. Setup starts the service as device "phone-1".
 * Teardown resets the sdk and waits for the scan thread and the bluetooth scan to stop, so no
 * session state or thread carries into the next test. The tests cover report contents and their 10
 * s cadence, the test code and other numbers, refetching the policy on a SIM change, and merging
 * of BLE results.
 */
package app.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;

import app.data.BleInfoData;
import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The emergency session, its reports and the policy, driven by the phone listener of the started service */
@RunWith(RobolectricTestRunner.class)
public class EmergencySessionTest {
    AppServer server;
    Context app;
    TelephonyManager phone;

    @Before
    public void startService() throws Exception {
        // The id given here is what every payload carries as device_id, as the first test asserts.
        server = TestServer.startService("phone-1");
        app = RuntimeEnvironment.getApplication();
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @After
    public void endSession() throws Exception {
        // reset ends a running session without a last report and restores the default policy,
        // because EmergencyLocator keeps all this in static fields shared between tests.
        Sdk.reset();
        TestServer.waitFor(() -> !ConnectivityHelper.scanThreadRunning && !ConnectivityHelper.btScanning);
        server.stop();
    }

    private PhoneStateListener listener() {
        // This is the listener that Sdk.start registered through
        // ConnectivityHelper.startPhoneListener while the service was created.
        return shadowOf(phone).getListener();
    }

    private List<JsonObject> reports() {
        return server.received("report_location/");
    }

    /** A call that starts a session, hung up once it reported: returns its first report */
    private JsonObject callAndHangUp(String number) throws Exception {
        // The count is taken first so the helper also works after earlier calls in the same test.
        // For the second call in a test, sent is 2: it waits for report 3, then report 4, and
        // returns index 2.
        int sent = reports().size();
        listener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number);
        // Hanging up only after the first report arrives ensures the session really started before
        // it is ended.
        TestServer.waitFor(() -> reports().size() == sent + 1);
        listener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        // The idle state gives one last report, and the wait for the scan thread ensures the next
        // call starts a fresh session.
        TestServer.waitFor(() -> reports().size() == sent + 2 && !ConnectivityHelper.scanThreadRunning);
        return reports().get(sent);
    }

    @Test
    public void emergencyCallReportsEvery10sUntilIdle() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The first network's quoted SSID shows up unquoted as "home". It matches the remembered
        // configuration, while the second network matches none.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("\"home\"", "aa:bb:cc:dd:ee:01", "[WPA2]", -50, 2412),
                ShadowScanResult.newInstance("cafe", "aa:bb:cc:dd:ee:02", "[ESS]", -80, 5180)));
        WifiConfiguration remembered = new WifiConfiguration();
        remembered.BSSID = "aa:bb:cc:dd:ee:01";
        remembered.SSID = "\"home\"";
        wifi.addNetwork(remembered);
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setBSSID("aa:bb:cc:dd:ee:01");
        shadowOf(connected).setSSID("\"home\"");
        shadowOf(connected).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(connected);
        NetworkInfo wifiNet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow does not fill in the type name, yet the report's mConType is expected to read
        // "WIFI".
        ReflectionHelpers.setField(wifiNet, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNet);
        shadowOf(cm).setActiveNetworkInfo(wifiNet);
        // This registered LTE cell should come out with mCellId 1234 and mTaclac 99.
        shadowOf(phone).setAllCellInfo(Arrays.asList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setCi(1234).setPci(7).setTac(99).build()).build()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7);
        fix.setLongitude(-74.0);
        // No location request is made, so the report's location is this last known GPS fix,
        // flagged last_known.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // Bluetooth is on before the call, so ending the session must leave it on.
        ConnectivityHelper.btAdapter.enable();

        // "911" is the emergency number, so a session starts at once. Its lastReportTime of 0
        // makes the first report go out without waiting.
        listener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "911");
        TestServer.waitFor(() -> reports().size() == 1);
        JsonObject report = reports().get(0);
        assertEquals("phone-1", report.get("device_id").getAsString());
        assertEquals("911", report.get("number").getAsString());
        assertTrue(report.get("active").getAsBoolean());
        assertFalse(report.get("test").getAsBoolean());
        assertEquals(40.7, report.getAsJsonObject("location").get("latitude").getAsDouble(), 0);
        assertTrue(report.getAsJsonObject("location").get("last_known").getAsBoolean());
        JsonObject network = report.getAsJsonObject("network");
        assertEquals("WIFI", network.get("mConType").getAsString());
        assertEquals("home", network.get("mConSsId").getAsString());
        JsonObject home = network.getAsJsonArray("mWifiInfoList").get(0).getAsJsonObject();
        assertEquals("home", home.get("mSsId").getAsString());
        assertTrue(home.get("mRemembered").getAsBoolean());
        assertFalse(network.getAsJsonArray("mWifiInfoList").get(1).getAsJsonObject().get("mRemembered").getAsBoolean());
        JsonObject cell = network.getAsJsonArray("mCellInfoList").get(0).getAsJsonObject();
        assertEquals("LTE", cell.get("mTech").getAsString());
        assertEquals(1234, cell.get("mCellId").getAsInt());
        assertEquals(99, cell.get("mTaclac").getAsInt());
        assertTrue(network.has("mBleInfoList"));

        // The next report comes once 10 s passed since the last one; a WCDMA cell gives its own level
        shadowOf(phone).setAllCellInfo(Arrays.asList(CellInfoWcdmaBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-95).build()).build()));
        // Moving the last report 10000 ms into the past makes 10 s look elapsed without waiting in
        // real time.
        EmergencyLocator.lastReportTime -= 10000;
        TestServer.waitFor(() -> reports().size() == 2);
        assertTrue(reports().get(1).get("active").getAsBoolean());
        cell = reports().get(1).getAsJsonObject("network").getAsJsonArray("mCellInfoList").get(0).getAsJsonObject();
        assertEquals("WCDMA", cell.get("mTech").getAsString());
        assertEquals(-95, cell.get("mSignal").getAsInt());

        // An entry is added just before going idle to show that ending the session clears the
        // results at once, before the final report posts.
        ConnectivityHelper.btResults.add(new BleInfoData());
        listener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertFalse(EmergencyLocator.onEmergencyCall);
        assertTrue(ConnectivityHelper.btResults.isEmpty());
        // The third report is the final one, and it says active false because onEmergencyCall was
        // cleared before it posted.
        TestServer.waitFor(() -> reports().size() == 3 && !ConnectivityHelper.scanThreadRunning && !ConnectivityHelper.btScanning);
        assertFalse(reports().get(2).get("active").getAsBoolean());
        // Bluetooth was on before the call, so it stays on
        assertTrue(ConnectivityHelper.btAdapter.isEnabled());
    }

    @Test
    public void testCodeMarksTheSessionAsATestAndOtherNumbersStartNone() throws Exception {
        // "933" is a trap number in the server's policy for 310260, so it starts a session that is
        // not a test.
        JsonObject trap = callAndHangUp("933");
        assertEquals("933", trap.get("number").getAsString());
        assertFalse(trap.get("test").getAsBoolean());

        // The test session reports the test code it was started with, not the earlier call's number
        JsonObject test = callAndHangUp("*#911#");
        assertEquals("*#911#", test.get("number").getAsString());
        assertTrue(test.get("test").getAsBoolean());

        // A number that is neither the emergency number, a trap number nor the test code starts
        // nothing. This is checked right after the listener returns.
        listener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        assertFalse(EmergencyLocator.onEmergencyCall);
        assertFalse(ConnectivityHelper.scanThreadRunning);
    }

    @Test
    public void policyFollowsTheSimsCountry() throws Exception {
        // The policy was fetched at start for the SIM operator 310260, and these values come from
        // it.
        assertEquals("911", EmergencyLocator.emergencyNumber);
        assertTrue(EmergencyLocator.isTrapNumber("933"));
        assertEquals("310260", server.received("get_policy/").get(0).get("network_code").getAsString());

        shadowOf(phone).setSimOperator("23415");
        // The outage and the return to service make the listener check the SIM again. With the
        // operator now 23415, the policy is fetched again on its own thread, which is why the test
        // waits.
        listener().onServiceStateChanged(ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_OUT_OF_SERVICE).build());
        listener().onServiceStateChanged(ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_IN_SERVICE).build());
        TestServer.waitFor(() -> "999".equals(EmergencyLocator.emergencyNumber));
        assertEquals("*#999#", EmergencyLocator.testCode);
        // The new policy replaces the whole trap list, so "933" no longer counts.
        assertFalse(EmergencyLocator.isTrapNumber("933"));
    }

    @Test
    public void bleScanKeepsOneEntryPerDeviceCapsSamplesAndDropsOldOnes() throws Exception {
        // startAlternateDial starts a session with no call-state change, and bluetooth must be on
        // for its BLE scan to start.
        ConnectivityHelper.btAdapter.enable();
        EmergencyLocator.startAlternateDial();
        BluetoothLeScanner scanner = ConnectivityHelper.btAdapter.getBluetoothLeScanner();
        // The scan starts on another thread, so the test waits for its callback to register.
        TestServer.waitFor(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();

        // Advancing the clock 2 minutes and updating the boot offset maps scan timestamps to wall
        // time. A result stamped 0 nanos is then 2 minutes old.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        ConnectivityHelper.updateBootTimeOffset();
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {2, 1, 6, 5, (byte) 0xff, 0x4c, 0, 2, 0x15});
        BluetoothDevice beacon = ConnectivityHelper.btAdapter.getRemoteDevice("00:11:22:33:44:55");
        // Ten results from one device, with signals from -60 down to -69, merge into a single
        // entry. It keeps the latest signal, -69, and holds its sample list at maxBtSamples + 1,
        // with -69 last.
        for (int i = 0; i < 10; i++)
            callback.onScanResult(ScanSettings_CALLBACK_TYPE_ALL_MATCHES, new ScanResult(beacon, record, -60 - i, SystemClock.elapsedRealtimeNanos()));
        BluetoothDevice old = ConnectivityHelper.btAdapter.getRemoteDevice("00:11:22:33:44:66");
        // Stamped at boot, this device's result is old enough to be dropped as expired below.
        callback.onScanResult(ScanSettings_CALLBACK_TYPE_ALL_MATCHES, new ScanResult(old, record, -70, 0));

        assertEquals(2, ConnectivityHelper.btResults.size());
        BleInfoData entry = ConnectivityHelper.btResults.get(0);
        assertEquals(-69, entry.getSignal());
        assertEquals(ConnectivityHelper.maxBtSamples + 1, entry.getBleAdvList().size());
        assertEquals(-69, entry.getBleAdvList().get(ConnectivityHelper.maxBtSamples).getSignal());

        // The snapshot reports carry is a copy of the results
        TestServer.waitFor(() -> ConnectivityHelper.btSnapshot.size() == 2);
        assertNotSame(entry, ConnectivityHelper.btSnapshot.get(0));
        assertEquals("00:11:22:33:44:55", ConnectivityHelper.btSnapshot.get(0).getBssId());

        // Only the boot-stamped entry expires; the fresh beacon stays.
        ConnectivityHelper.removeExpiredBtEntries();
        assertEquals(1, ConnectivityHelper.btResults.size());
        assertEquals("00:11:22:33:44:55", ConnectivityHelper.btResults.get(0).getBssId());
    }

    /**
     * Same value as ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
     */
    private static final int ScanSettings_CALLBACK_TYPE_ALL_MATCHES = 1;
}
