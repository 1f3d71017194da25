/*
 * Stand-in for the image cropper library's crop screen (see CropImage): it cuts the largest
 * centred rectangle of the asked aspect ratio out of the source image, writes it as a JPEG to the
 * cache and returns its Uri, with no window to move.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            InputStream in = getContentResolver().openInputStream(intent.getData());
            Bitmap source = BitmapFactory.decodeStream(in);
            in.close();

            int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, source.getWidth());
            int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, source.getHeight());
            int width = source.getWidth();
            int height = width * aspectY / aspectX;
            if (height > source.getHeight()) {
                height = source.getHeight();
                width = height * aspectX / aspectY;
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);

            File file = new File(getCacheDir(), "cropped.jpg");
            FileOutputStream out = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, intent.getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
            out.close();

            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
