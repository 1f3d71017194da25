/*
 * Shows an editable profile form (name, address, phones, physical and medical details, date of
 * birth, photo), loads it through Sdk.sendRequest(true, profile) and saves it through
 * Sdk.sendRequest(false, data), each on its own worker thread. onCreate deletes any leftover
 * working photo, wires the buttons, fills the views from an empty profile and may start a load,
 * which redraws through showProfile on the UI thread. A photo goes from launchCameraCapture to the
 * camera, which writes newphoto.png under photoFolder; onActivityResult then crops it and
 * overwrites the same file, and saveProfile Base64-encodes that file. Worker threads show and
 * dismiss the shared progress dialog only through runOnUiThread helpers.
 */
package dordatec.backgroundsvc.ui;

import accu911.backgroundsvc.R;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;

import app.location.Sdk;
import app.data.ProfileData;
import dordatec.backgroundsvc.ServiceState2;
import dordatec.backgroundsvc.dordatecService;

/**
 * The dob fields, the shared profile object and the single working photo file are the state that
 * loading, editing, cropping and saving all pass through.
 */
public class Info extends AppCompatActivity {

    /**
     * Holds at most one tracked dialog: showProgress dismisses the previous one before storing a
     * new one, and dismissProgress resets this to null so repeated dismissals do nothing.
     */
    volatile ProgressDialog progressDialog;

    /**
     * Assigned in onCreate before the first showProfile call, which sets either the decoded photo
     * or the camera drawable on it.
     */
    ImageButton photoButton;

    /**
     * Filled in place by loadProfile's request and read back by showProfile; saveProfile never
     * writes to it but falls back to its photo and photoType when no new photo file exists.
     */
    ProfileData profile = new ProfileData();

    // Date/Time ///////////////////////////////////////////////////////////////////////////////
    int dobYear = -1;
    /**
     * -1 marks an unset value; setDobText replaces all three with today's date when any is -1. The
     * month is zero-based, as in Time and Calendar.
     */
    int dobDay = -1;
    /**
     * Zero-based month, so January is 0 and is shown as 1 in setDobText.
     */
    int dobMonth = -1;

    /**
     * Receives the date chosen in the dialog that showDialog(0) opens, and writes it into the dob
     * fields that saveProfile later turns into milliseconds.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
                // Only a picker that is on screen changes the fields; a callback from a hidden
                // picker is dropped.
                if (!view.isShown()) {
                    return;
                }
                dobYear = year;
                dobMonth = monthOfYear;
                dobDay = dayOfMonth;

                TextView dobText = (TextView)findViewById(R.id.dob);
                // Passing null makes setDobText keep the fields just set instead of parsing a
                // stored value.
                setDobText(dobText, null);
            }
        };

    /**
     * Every step of the photo flow uses photoFolder + "newphoto.png": the camera writes it, the
     * crop result overwrites it, encodePhotoAsBase64 reads it, and onCreate and the delete action
     * remove it.
     */
    final String photoFolder = Environment
        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/picFolder/";

    /**
     * Decodes in two passes, first reading only the bounds, then sampling down by the smaller of
     * the two size ratios, so that neither side ends up smaller than the requested size. For a
     * 3000x4000 file and 300x400 the factor is min(10, 10) = 10.
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int height) {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmpFactoryOptions);
        int imgWidth = bmpFactoryOptions.outWidth;
        int imgHeight = bmpFactoryOptions.outHeight;
        // determine a scaling factor
        int ds = Math.min(imgWidth / width, imgHeight / height);
        bmpFactoryOptions.inJustDecodeBounds = false;
        bmpFactoryOptions.inSampleSize = ds;
        bmpFactoryOptions.inPurgeable = true;
        Bitmap bmp = BitmapFactory.decodeFile(path, bmpFactoryOptions);
        return bmp;
    }

    // Picture //////////////////////////////////////////////////////////////////////////////
    // Base64 encode the photo
    private String encodePhotoAsBase64() {
        // No working file means no new photo, and the empty result tells saveProfile to keep the
        // profile's existing photo and type.
        if(!new File(photoFolder + "newphoto.png").exists()) {
            return "";
        }

        Bitmap bm = BitmapFactory.decodeFile(photoFolder + "newphoto.png");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The file is re-encoded as JPEG at quality 50, whatever format it was stored in, which
        // matches the "image/jpeg" type saveProfile pairs with a non-empty result.
        bm.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        String encodedImage = "";
        try {
            byte[] b = baos.toByteArray();
            encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        } catch(Exception ex) {
        }
        return encodedImage;
    }

    // Select the spinner item equal to the given string
    void selectSpinnerValue(Spinner spinner, String myString) {

        // Matches by equals against each adapter item and stops at the first match; when nothing
        // matches, the spinner keeps its current selection. A null string throws here, and in
        // showProfile that exception goes to its catch.
        Adapter adapter = spinner.getAdapter();
        int n = adapter.getCount();
        for(int i = 0; i < n; i++) {
            if(myString.equals(adapter.getItem(i))) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * dob, when present, is a milliseconds-since-epoch string and takes priority; otherwise the
     * current fields are kept, and if any field is still -1 today's date is used. A value that is
     * not numeric makes Long.valueOf throw.
     */
    void setDobText(TextView dobText, String dob) {
        if(null != dob && dob.length() != 0) {
            long dobMills = Long.valueOf(dob);
            Time t = new Time();
            t.set(dobMills);
            dobYear = t.year;
            dobMonth = t.month;
            dobDay = t.monthDay;
        }

        if(-1 == dobDay || -1 == dobYear || -1 == dobMonth) {
            // Get current time
            Time now = new Time();
            now.setToNow();

            dobYear = now.year;
            dobMonth = now.month;
            dobDay = now.monthDay;
        }
        // Writes month/day/year with the month shifted to one-based, so month 0, day 5, year 1990
        // prints "1/5/1990".
        dobText.setText((dobMonth + 1) + "/" + dobDay + "/" + dobYear);
    }

    // Populate the ui with profile info
    void showProfile(ProfileData p) {

        try {
            // The stored photo is Base64 text that decodes to image bytes. Any exception in this
            // try block, such as a null photo string, skips every later field in the block, but
            // the date-of-birth setup after it still runs.
            if(p.photo.length() > 0) {
                byte[] decodedString = Base64.decode(p.photo, Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                Bitmap decodedByte =
                    BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                photoButton.setImageBitmap(decodedByte);
            }
            else {
                photoButton.setImageResource(R.drawable.camera);
            }

            TextView last = (TextView)findViewById(R.id.last);
            String lastTxt = "";
            // lastUpdate is also a milliseconds string; the parts are printed without zero
            // padding, so 9:05:03 prints as "9:5:3".
            if(null != p.lastUpdate && p.lastUpdate.length() != 0) {
                long milldiff = Long.valueOf(p.lastUpdate);
                Time t = new Time();
                t.set(milldiff);
                lastTxt = "Last Update: " + t.hour + ":" + t.minute + ":" + t.second + "  " +
                    (t.month + 1) + "/" + t.monthDay + "/" + t.year;
            }
            last.setText(lastTxt);

            EditText name = (EditText)findViewById(R.id.name);
            name.setText(p.name);
            name.setError(null);

            EditText add1 = (EditText)findViewById(R.id.add1);
            add1.setText(p.address1);
            add1.setError(null);

            EditText add2 = (EditText)findViewById(R.id.add2);
            add2.setText(p.address2);

            EditText city = (EditText)findViewById(R.id.city);
            city.setText(p.city);
            city.setError(null);

            EditText state = (EditText)findViewById(R.id.state);
            state.setText(p.state);
            state.setError(null);

            EditText postalcode = (EditText)findViewById(R.id.postalcode);
            postalcode.setText(p.postalCode);
            postalcode.setError(null);

            EditText hphone = (EditText)findViewById(R.id.homephone);
            hphone.setText(p.homePhone);
            hphone.setError(null);

            EditText mphone = (EditText)findViewById(R.id.mobilephone);
            mphone.setText(p.mobilePhone);
            mphone.setError(null);

            EditText hair = (EditText)findViewById(R.id.hair);
            hair.setText(p.hair);
            hair.setError(null);

            EditText eye = (EditText)findViewById(R.id.eye);
            eye.setText(p.eye);
            eye.setError(null);

            EditText height = (EditText)findViewById(R.id.height);
            height.setText(p.height);
            height.setError(null);

            EditText weight = (EditText)findViewById(R.id.weight);
            weight.setText(p.weight);
            weight.setError(null);

            EditText allergies = (EditText)findViewById(R.id.allergies);
            allergies.setText(p.allergies);
            allergies.setError(null);

            EditText medications = (EditText)findViewById(R.id.medications);
            medications.setText(p.medications);
            medications.setError(null);

            EditText medinfo = (EditText)findViewById(R.id.medinfo);
            medinfo.setText(p.medicalInfo);
            medinfo.setError(null);

            EditText emercontact = (EditText)findViewById(R.id.emercontact);
            emercontact.setText(p.emergencyContact);
            emercontact.setError(null);

            EditText emerphone = (EditText)findViewById(R.id.auto);
            emerphone.setText(p.auto);
            emerphone.setError(null);

            Checkable organ = (Checkable)findViewById(R.id.organ);
            organ.setChecked(p.organDonor);

            // The adapter is rebuilt from the string arrays on each call, so the selection search
            // always runs over these fixed choices.
            Spinner mySpinner = (Spinner)findViewById(R.id.gender);
            ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(Info.this,
                R.layout.spinner_item, getResources().getStringArray(R.array.genders));
            myAdapter.setDropDownViewResource(R.layout.spinner_item);
            mySpinner.setAdapter(myAdapter);
            selectSpinnerValue(mySpinner, p.gender);

            mySpinner = (Spinner)findViewById(R.id.blood);
            myAdapter = new ArrayAdapter<String>(Info.this, R.layout.spinner_item,
                getResources().getStringArray(R.array.bloodtypes));
            myAdapter.setDropDownViewResource(R.layout.spinner_item);
            mySpinner.setAdapter(myAdapter);
            selectSpinnerValue(mySpinner, p.bloodType);
        }
        catch(Exception ex) {
        }

        // Both date views consume the touch and open dialog id 0; onCreateDialog builds the picker
        // and onPrepareDialog resets it to the current dob fields each time it is shown.
        TextView txtView = (TextView)findViewById(R.id.dobtext);
        txtView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                showDialog(0);

                return true;
            }
        });
        TextView dob = (TextView)findViewById(R.id.dob);
        // This runs outside the try above, so the dob is set and the touch handlers are wired even
        // when a profile field failed.
        setDobText(dob, p.dateOfBirth);
        dob.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                showDialog(0);
                return true;
            }
        });
    }

    /**
     * Posted to the UI thread so the save worker can report errors.
     */
    void showSnackbar(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Anchored to the header view; any failure while making or showing it is
                    // ignored.
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.header), message, Snackbar.LENGTH_SHORT);

                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                catch(Exception ex) {
                }
            }
        });
    }

    /**
     * Takes a string resource id and shows an indeterminate dialog. Because it is posted to the UI
     * thread, both the UI thread and workers can call it.
     */
    void showProgress(final int msgId) {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                try {
                    progressDialog = ProgressDialog.show(Info.this, null, getString(msgId), true);
                }
                catch(Exception ex) {
                }
            }
        });
    }

    /**
     * Hides the soft keyboard when a touch that began with an EditText focused is released outside
     * the view that has focus after dispatch. The touch is mapped into the parent's frame: with
     * the view at screen x 100, left 20 and a raw touch at 90, x = 90 + 20 - 100 = 10, which is
     * left of 20 and so counts as outside.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        if(v instanceof EditText) {
            View w = getCurrentFocus();
            // Dispatching the touch may have cleared the focus, and then there is no view to
            // measure against.
            if(w == null) {
                return ret;
            }

            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            if(event.getAction() == MotionEvent.ACTION_UP &&
                (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {

                Log.e("LSUP", "Close keyboard");
                InputMethodManager imm =
                    (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The window token comes from the window's current focus, the same view measured
                // above.
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    /**
     * Lets worker threads dismiss the dialog, since dismissProgress itself is only called from
     * UI-thread code.
     */
    void dismissProgressOnUi() {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
            }
        });
    }

    /**
     * Dismiss errors are ignored; the field is still cleared, so later calls do nothing.
     */
    void dismissProgress() {
        if(null != progressDialog) {
            try {
                progressDialog.dismiss();
            }
            catch(Exception ex) {
            }
            progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 222 is the request code launchCameraCapture uses. A cancelled capture changes nothing,
        // so any earlier photo file stays.
        if(222 == requestCode) {
            if(Activity.RESULT_CANCELED == resultCode) {
                return;
            }
            File f = new File(photoFolder + "newphoto.png");

            // Shows a preview scaled toward 300x400 before cropping, so the button updates even if
            // the crop is abandoned.
            final Bitmap bitmap32 = decodeScaledBitmap(f.getAbsolutePath(), 300, 400);

            runOnUiThread(new Runnable() {
                public void run() {
                    photoButton.setImageBitmap(bitmap32);
                }
            });

            // The FileProvider authority must be the package name plus ".provider", the same one
            // launchCameraCapture uses. The crop is locked to a 300:400 ratio to match the preview
            // size.
            CropImage.ActivityBuilder b = CropImage
                .activity(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f));
            b.setBorderLineColor(Color.RED);
            b.setAspectRatio(300, 400);
            b.setOutputCompressQuality(75);
            b.setBorderLineThickness(0.0F);
            b.setGuidelines(CropImageView.Guidelines.ON);
            // start the crop activity
            b.start(this);
        }
        else if(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE == requestCode) {
            // The crop result is copied over the working file, replacing the camera image. When
            // the crop does not return RESULT_OK nothing here runs, and the uncropped camera file
            // remains the one saveProfile would encode.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(Activity.RESULT_OK == resultCode) {
                Uri resultUri = result.getUri();

                File file = new File(photoFolder + "newphoto.png");

                try {
                    InputStream in = getContentResolver().openInputStream(resultUri);
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int len;
                    while((len = in.read(buffer)) > 0) {
                        // Copies only the len bytes read on each pass; the loop ends when read
                        // returns 0 or -1.
                        out.write(Arrays.copyOfRange(buffer, 0, Math.max(0, len)));
                    }
                    out.close();
                    in.close();
                }
                catch(Exception ex) {
                    // Without its crop the camera's picture is dropped, not shown or sent.
                    file.delete();
                }
                // Re-reads the file after the copy, so the button shows the cropped image that
                // will be sent.
                final Bitmap bitmap32 = decodeScaledBitmap(photoFolder + "newphoto.png", 300, 400);

                runOnUiThread(new Runnable() {
                    public void run() {
                        photoButton.setImageBitmap(bitmap32);
                    }
                });
            }
        }
        else {
            // Request codes other than the camera and crop codes go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Creates the folder the camera and crop copy write into. A leftover newphoto.png is
            // deleted because its mere presence makes saveProfile upload it as a new photo.
            File newFolder = new File(photoFolder);
            newFolder.mkdirs();

            File f = new File(photoFolder + "newphoto.png");
            if(f.exists()) {
                f.delete();
            }
        }
        catch(Exception ex) {
        }
        // Must come before any findViewById call below, because those views come from this layout.
        setContentView(R.layout.supinfo);

        // The next button and the save icon both call saveProfile.
        Button next = (Button)findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        ImageView save = (ImageView)findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        ImageView close = (ImageView)findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        photoButton = (ImageButton)findViewById(R.id.pic);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotoClicked();
            }
        });

        // Fills the views from an empty profile so the spinners, date text and touch handlers are
        // ready before or without a load.
        showProfile(profile);

        // The load only starts here when MainActivity.numberStatus is 0;
        // onRequestPermissionsResult can also start one.
        if(MainActivity.numberStatus == 0) {
            loadProfile();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Opens on the current dob fields, which setDobText has already filled by the time the dob
        // views can be touched.
        return new DatePickerDialog(this, dateSetListener, dobYear, dobMonth, dobDay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action; other items go to the superclass.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if(id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ((DatePickerDialog)dialog).updateDate(dobYear, dobMonth, dobDay);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {

        // Request code 1 matches the request in onResume. The loop stops at the first denied
        // permission; for example, with camera granted and storage denied allgranted becomes false
        // and no load starts.
        if(requestCode == 1 && grantResults.length > 0) {
            boolean allgranted = true;
            for(int i = 0; i < grantResults.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allgranted = false;
                    // After a denial, a false rationale result means the system will not ask
                    // again, so an indefinite snackbar offers the app settings page instead.
                    if(!shouldShowRequestPermissionRationale(permissions[i])) {
                        Snackbar snackbar2 = Snackbar
                            .make(findViewById(R.id.button), R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE);
                        snackbar2.setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.M)
                            public void onClick(View view) {
                                openAppSettings();
                            }
                        });
                        snackbar2.show();
                    }
                    break;
                }
            }

            // Loads only when every requested permission was granted, whatever
            // MainActivity.numberStatus is.
            if(allgranted) {
                loadProfile();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume from API 23 on and asks for both permissions together under request
        // code 1 when either one is missing.
        if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            int PermissionCamera =
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
            int PermissionWriteExternalStorage = ContextCompat
                .checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if(PermissionCamera != PackageManager.PERMISSION_GRANTED ||
                PermissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
                try {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
                catch(Exception ex) {
                }
            }
        }
    }

    void saveProfile() {
        // The views are read on the calling UI thread; only the network request runs on the worker
        // thread below.
        showProgress(R.string.saving);

        // A fresh object is sent, so the shared profile keeps its loaded values; the photo is the
        // new file when there is one, else the profile's photo and type.
        final ProfileData data = new ProfileData();
        try {
            String encodedPhoto = encodePhotoAsBase64();
            String photoType = "image/jpeg";
            if(encodedPhoto.length() != 0) {
                data.photo = encodedPhoto;
            }
            else {
                data.photo = profile.photo;
                photoType = profile.photoType;
            }
            data.photoType = photoType;

            EditText add1 = (EditText)findViewById(R.id.add1);
            data.address1 = add1.getText().toString();
            add1.setError(null);

            EditText add2 = (EditText)findViewById(R.id.add2);
            data.address2 = add2.getText().toString();

            EditText city = (EditText)findViewById(R.id.city);
            data.city = city.getText().toString();
            city.setError(null);

            EditText state = (EditText)findViewById(R.id.state);
            data.state = state.getText().toString();
            state.setError(null);

            EditText postalcode = (EditText)findViewById(R.id.postalcode);
            data.postalCode = postalcode.getText().toString();
            postalcode.setError(null);

            EditText name = (EditText)findViewById(R.id.name);
            data.name = name.getText().toString();
            name.setError(null);

            EditText hphone = (EditText)findViewById(R.id.homephone);
            data.homePhone = hphone.getText().toString();
            hphone.setError(null);

            EditText mphone = (EditText)findViewById(R.id.mobilephone);
            data.mobilePhone = mphone.getText().toString();
            mphone.setError(null);

            EditText hair = (EditText)findViewById(R.id.hair);
            data.hair = hair.getText().toString();
            hair.setError(null);

            EditText eye = (EditText)findViewById(R.id.eye);
            data.eye = eye.getText().toString();
            eye.setError(null);

            EditText height = (EditText)findViewById(R.id.height);
            data.height = height.getText().toString();
            height.setError(null);

            EditText weight = (EditText)findViewById(R.id.weight);
            data.weight = weight.getText().toString();
            weight.setError(null);

            Spinner mySpinner = (Spinner)findViewById(R.id.gender);
            data.gender = mySpinner.getSelectedItem().toString();
            weight.setError(null);

            mySpinner = (Spinner)findViewById(R.id.blood);
            data.bloodType = mySpinner.getSelectedItem().toString();
            weight.setError(null);

            EditText allergies = (EditText)findViewById(R.id.allergies);
            data.allergies = allergies.getText().toString();
            allergies.setError(null);

            EditText medinfo = (EditText)findViewById(R.id.medinfo);
            data.medicalInfo = medinfo.getText().toString();
            medinfo.setError(null);

            EditText medications = (EditText)findViewById(R.id.medications);
            data.medications = medications.getText().toString();
            medications.setError(null);

            EditText emercontact = (EditText)findViewById(R.id.emercontact);
            data.emergencyContact = emercontact.getText().toString();
            emercontact.setError(null);

            EditText emerPhone = (EditText)findViewById(R.id.auto);
            data.auto = emerPhone.getText().toString();
            emerPhone.setError(null);

            Checkable organ = (Checkable)findViewById(R.id.organ);
            data.organDonor = organ.isChecked();

            // Calendar.getInstance keeps the current time of day, and set changes only the date,
            // so the stored milliseconds include that time of day.
            Calendar dd = Calendar.getInstance();
            dd.set(dobYear, dobMonth, dobDay);

            data.dateOfBirth = "" + dd.getTimeInMillis();
        }
        catch(Exception ex) {
            // Any failure while reading the views stops before any request is sent and leaves the
            // user on the form.
            showSnackbar("Error saving data");
            dismissProgressOnUi();
            return;
        }

        new Thread() {
            public void run() {
                // Gives this new worker thread a message queue; Looper.prepare may be called only
                // once per thread.
                Looper.prepare();
                int ret = Sdk.sendRequest(false, data);
                // 1 counts as success: the static panic flag is set and preferences are saved
                // before the screen closes.
                if(1 == ret) {
                    ServiceState2.panicMode = true;
                    dordatecService.savePreferences(Info.this);
                    dismissProgressOnUi();
                    finish();
                }
                else {
                    // On failure the form stays open with the entered values, so the user can try
                    // again.
                    showSnackbar("Error saving data");
                    dismissProgressOnUi();
                }
            }
        }

            .start();
    }

    void loadProfile() {
        // The request fills the shared profile in place; both 1 and 801 lead to showProfile
        // redrawing from that same object.
        showProgress(R.string.getting);

        new Thread() {
            public void run() {
                Looper.prepare();

                int ret = Sdk.sendRequest(true, profile);
                // Any other result shows a dialog that cannot be cancelled, so the user must retry
                // (which starts a new thread) or leave the screen.
                if(1 != ret && 801 != ret) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissProgress();

                            AlertDialog.Builder builder =
                                new AlertDialog.Builder(Info.this);
                            builder.setMessage(getString(R.string.geterror));
                            builder.setCancelable(false);
                            builder.setTitle(R.string.error);

                            // Retry
                            builder.setPositiveButton(getString(R.string.retry),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        loadProfile();
                                    }
                                });

                            // Cancel
                            builder.setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }
                                });

                            builder.show();
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showProfile(profile);
                            dismissProgress();
                        }
                    });
                }
            }
        }

            .start();
    }

    /**
     * Opens the system details page for this package, where permissions can be granted by hand.
     */
    void openAppSettings() {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(i);
    }

    void onPhotoClicked() {
        File f = new File(photoFolder + "newphoto.png");

        // Offers delete or retake when a working file or a loaded photo exists; otherwise it goes
        // straight to the camera.
        if(f.exists() || profile.photo.length() != 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder =
                        new AlertDialog.Builder(Info.this);
                    builder.setMessage("Are you sure you want clear data?  (Note not cleared on " +
                        "server unless saved after clear)");
                    builder.setCancelable(true);
                    builder.setTitle("Clear");
                    builder.setNegativeButton("Delete Picture", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing profile.photo and the file makes saveProfile send an empty
                            // photo, so the deletion only reaches the server after a save.
                            profile.photo = "";
                            photoButton.setImageResource(R.drawable.camera);

                            File f = new File(photoFolder + "newphoto.png");
                            if(f.exists()) {
                                f.delete();
                            }
                        }
                    });

                    builder.setPositiveButton("Take New", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            launchCameraCapture();
                        }
                    });
                    builder.show();
                }
            });
        }
        else {
            launchCameraCapture();
        }
    }

    void launchCameraCapture() {
        // The camera writes a full image to the working file through the FileProvider URI instead
        // of returning a thumbnail; the front-camera extra is passed as a plain extra key, and 222
        // sends the result to the matching branch of onActivityResult.
        File f = new File(photoFolder + "newphoto.png");
        Uri outputUri = FileProvider
            .getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f);
        Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photo.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        photo.putExtra("android.intent.extras.CAMERA_FACING",
            Camera.CameraInfo.CAMERA_FACING_FRONT);
        startActivityForResult(photo, 222);
    }
}
