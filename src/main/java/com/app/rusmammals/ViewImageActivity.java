/*
 * Shows the image file whose path arrives in the "image" extra, rotated by the angle read for that
 * path. deleteImage returns the same path with result code 55, and this activity itself deletes
 * nothing.
 */
package com.app.rusmammals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

public class ViewImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        ImageView imageView = findViewById(R.id.action_image);

        try {
            // The angle is read for the same path that is loaded on the next line.
            int rotationAngle = readPictureDegree(getIntent().getStringExtra("image"));
            // The plain file path is wrapped in a file Uri, so the content resolver can decode it.
            Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new File(getIntent().getStringExtra("image"))));
            Bitmap rotatedBitmap = rotateBitmap(rotationAngle, originalBitmap);
            imageView.setImageBitmap(rotatedBitmap);
        } catch (IOException e) {
            e.printStackTrace();
            showToast("Не удалось открыть фото");
        }

    }

    public void deleteImage(View view) {
        Intent intent = new Intent();
        intent.putExtra("image", getIntent().getStringExtra("image"));
        // Result code 55 together with the original path lets the caller tell which image was
        // chosen for removal.
        setResult(55, intent);
        finish();
    }
}
