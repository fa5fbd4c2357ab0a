// Stand-in for the maker's picture chooser library: lets the user pick an image with the system's
// picker, copies it into the app's files and returns RESULT_OK with its path as the String extra
// "imgPath"; cancelled or failed, it returns RESULT_CANCELED.
package de.prinomex.picturechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Main extends Activity {

    private static final int PICK = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), PICK);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Each pick gets its own file, as each toggle keeps the path it was given.
            File file = new File(getFilesDir(), "picture_" + System.currentTimeMillis());
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                    OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                setResult(RESULT_OK, new Intent().putExtra("imgPath", file.getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
