/*
 * Tests the profile screen, which fetches the device's profile from the local server, shows it in
 * its fields, and posts it back when saved. Each test starts the server for device "info-1" and
 * clears the static panic flag, which a successful save turns on. A screen counts as loaded once a
 * new get_profile/ request has been seen and its progress dialog is gone. The tests cover a full
 * round trip of every field, the labels under the controls, taking, cropping, sending and deleting
 * a photo, and what happens when fetching or saving fails.
 */
package dordatec.backgroundsvc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import accu911.backgroundsvc.R;
import app.location.TestServer;
import appserver.AppServer;
import dordatec.backgroundsvc.ServiceState2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    /**
     * Paired by index with KEYS: the text typed into FIELDS[i] must be sent under KEYS[i], and
     * both hold 17 entries.
     */
    static final int[] FIELDS = {R.id.name, R.id.add1, R.id.add2, R.id.city, R.id.state, R.id.postalcode, R.id.homephone,
            R.id.mobilephone, R.id.hair, R.id.eye, R.id.height, R.id.weight, R.id.allergies, R.id.medications, R.id.medinfo,
            R.id.emercontact, R.id.auto};
    static final String[] KEYS = {"name", "address1", "address2", "city", "state", "postalCode", "homePhone",
            "mobilePhone", "hair", "eye", "height", "weight", "allergies", "medications", "medicalInfo",
            "emergencyContact", "auto"};

    AppServer server;

    @Before
    public void start() throws Exception {
        server = TestServer.start("info-1");
        // The flag is static, so a save in one test would leave it true for the next.
        ServiceState2.panicMode = false;
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The profile screen once its profile is loaded */
    private Info openLoaded() throws Exception {
        // Taken before the screen opens so the wait needs this screen's own fetch, not one from an
        // earlier screen.
        int fetches = server.received("get_profile/").size();
        Info info = Robolectric.buildActivity(Info.class).setup().get();
        TestServer.waitFor(() -> server.received("get_profile/").size() > fetches && info.progressDialog == null);
        return info;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A save that works closes the screen and one that fails drops the progress dialog, so the
     * wait ends on either outcome.
     */
    private static void save(Info info) throws Exception {
        info.findViewById(R.id.next).performClick();
        TestServer.waitFor(() -> info.isFinishing() || info.progressDialog == null);
    }

    @Test
    public void savedProfileIsShownWhenReopened() throws Exception {
        Info info = openLoaded();
        // A device with no stored profile opens with empty fields.
        assertEquals("", text(info, R.id.name));
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) info.findViewById(FIELDS[i])).setText("value " + i);
        ((Spinner) info.findViewById(R.id.gender)).setSelection(1);
        ((Spinner) info.findViewById(R.id.blood)).setSelection(7);
        ((CheckBox) info.findViewById(R.id.organ)).setChecked(true);
        // Dialog id 0 is the birth date picker.
        info.showDialog(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months start at 0, so 0 is January and the field shows 1/5/1990 as month/day/year.
        picker.updateDate(1990, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/5/1990", text(info, R.id.dob));

        save(info);
        assertTrue(info.isFinishing());
        // A successful save turns the panic flag on both in memory and in the default preferences.
        assertTrue(ServiceState2.panicMode);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(info).getBoolean("panicMode", false));
        JsonObject sent = server.received("set_profile/").get(0);
        assertEquals("info-1", sent.get("device_id").getAsString());
        for (int i = 0; i < KEYS.length; i++)
            assertEquals("value " + i, sent.get(KEYS[i]).getAsString());
        // Spinner positions 1 and 7 send their item text, here Female and O+.
        assertEquals("Female", sent.get("gender").getAsString());
        assertEquals("O+", sent.get("bloodType").getAsString());
        assertTrue(sent.get("organDonor").getAsBoolean());

        Info reopened = openLoaded();
        for (int i = 0; i < FIELDS.length; i++)
            assertEquals("value " + i, text(reopened, FIELDS[i]));
        assertEquals("Female", ((Spinner) reopened.findViewById(R.id.gender)).getSelectedItem());
        assertEquals("O+", ((Spinner) reopened.findViewById(R.id.blood)).getSelectedItem());
        assertTrue(((CheckBox) reopened.findViewById(R.id.organ)).isChecked());
        assertEquals("1/5/1990", text(reopened, R.id.dob));
        // Only the prefix is checked, as the time part changes from run to run.
        assertTrue(text(reopened, R.id.last).startsWith("Last Update: "));

        // Another phone has a profile of its own
        Secure.putString(info.getContentResolver(), Secure.ANDROID_ID, "info-2");
        // The device id is read from ANDROID_ID when the profile is fetched, so changing it loads
        // that device's own, empty, profile.
        assertEquals("", text(openLoaded(), R.id.name));
    }

    @Test
    public void closeSaveAndPhotoControlsShowTheirWords() throws Exception {
        Info info = openLoaded();
        // Each control paired with the word that must show on it or just under it.
        Object[][] controls = {{R.id.close, "Close"}, {R.id.save, "Save"}, {R.id.pic, "Photo"}};
        for (Object[] control : controls) {
            Rect at = new Rect();
            assertTrue(info.findViewById((int) control[0]).getGlobalVisibleRect(at));
            // On the control, or right under it
            at.bottom++;
            // Any shown view whose text contains the word counts if it overlaps the control,
            // widened down by one pixel, and its centre lies within the control's width.
            ArrayList<View> words = new ArrayList<>();
            info.getWindow().getDecorView().findViewsWithText(words, (String) control[1], View.FIND_VIEWS_WITH_TEXT);
            Rect word = new Rect();
            // Using the control's own centre y makes the contains test check only the horizontal
            // position.
            assertTrue(control[1] + " at " + at, words.stream().anyMatch(view -> view.isShown()
                    && view.getGlobalVisibleRect(word) && Rect.intersects(at, word) && at.contains(word.centerX(), at.centerY())));
        }
    }

    @Test
    public void photoIsTakenCroppedSentAndCanBeDeleted() throws Exception {
        Info info = openLoaded();
        ImageButton photo = info.findViewById(R.id.pic);
        // With no stored photo, a click goes straight to the camera.
        photo.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(222, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera writes the picture where it was asked to
        Bitmap picture = Bitmap.createBitmap(600, 1000, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The screen reads the picture from this file in its photo folder, so the camera result
        // carries no data.
        try (FileOutputStream out = new FileOutputStream(info.photoFolder + "newphoto.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A good camera result starts the crop screen.
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        // Creating the cropper is enough for it to set its own result, which is handed back to the
        // profile screen as the crop result.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The shown picture is 3 wide by 4 high, though the source was 600 by 1000; a 600 by 800
        // crop gives 3 * 800 = 4 * 600 = 2400.
        assertEquals(3 * shown.getHeight(), 4 * shown.getWidth());

        save(info);
        JsonObject sent = server.received("set_profile/").get(0);
        // The PNG source is sent as JPEG, which starts with the bytes FF D8.
        assertEquals("image/jpeg", sent.get("photoType").getAsString());
        byte[] jpeg = Base64.decode(sent.get("photo").getAsString(), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // With a photo stored the button offers Delete Picture and Take New
        Info reopened = openLoaded();
        // Once a photo is stored, a click shows a choice instead of opening the camera.
        reopened.findViewById(R.id.pic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete Picture", choice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Take New", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting puts back the camera icon and empties the stored photo.
        assertEquals(R.drawable.camera, shadowOf(((ImageButton) reopened.findViewById(R.id.pic)).getDrawable()).getCreatedFromResId());
        assertEquals("", reopened.profile.photo);
        reopened.findViewById(R.id.pic).performClick();
        // With the photo gone the next click opens the camera again.
        assertEquals(222, shadowOf(reopened).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void failedFetchOffersRetryAndCancelAndFailedSaveKeepsTheScreen() throws Exception {
        // With no server the first fetch fails, and each loop pass tries one button of the error
        // dialog.
        server.stop();
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            ShadowDialog.reset();
            Info info = Robolectric.buildActivity(Info.class).setup().get();
            TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(info.getString(R.string.geterror), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The server is back before Retry is clicked, so the retried fetch works.
            if (button == DialogInterface.BUTTON_POSITIVE)
                server = TestServer.start("info-1");
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Cancel closes the screen, Retry keeps it open.
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, info.isFinishing());
        }
        // The new server only saw the retried fetch, so it holds exactly one.
        TestServer.waitFor(() -> server.received("get_profile/").size() == 1);

        Info info = openLoaded();
        // Stopped after loading, so only the save fails.
        server.stop();
        save(info);
        assertFalse(info.isFinishing());
        // A failed save leaves the screen open and the panic flag off, and tells the user in a
        // snackbar.
        assertFalse(ServiceState2.panicMode);
        TestServer.waitFor(() -> info.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Error saving data", text(info, com.google.android.material.R.id.snackbar_text));

        // A photo that can't be read stops the save before anything is sent
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A new server, so an empty set_profile/ list shows the save never reached it.
        server = TestServer.start("info-1");
        // Three bytes that are no image, written where the screen reads the photo.
        try (FileOutputStream out = new FileOutputStream(info.photoFolder + "newphoto.png")) {
            out.write(new byte[] {1, 2, 3});
        }
        save(info);
        assertFalse(info.isFinishing());
        // The bad photo stops the save before its request.
        assertTrue(server.received("set_profile/").isEmpty());
    }
}
