package it.garnotix.myapplication.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import it.garnotix.myapplication.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** J34: a file under the app's files dir is shared as a content URI of the manifest's authority, readable through it. */
@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {

    /** FileProvider keeps each authority's roots for the life of the process; each Robolectric test has new app dirs. */
    @Before
    @After
    public void forgetRoots() throws Exception {
        // Reads FileProvider's private field by name. If that field is renamed, getDeclaredField
        // throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void fileUnderFilesDirIsSharedThroughTheManifestAuthority() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File log = new File(activity.getFilesDir(), "app.log");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("log line".getBytes(StandardCharsets.UTF_8));
        }

        // The started activity is a chooser, and the real send intent is inside it as
        // EXTRA_INTENT.
        Util.sendEmailWithAttachment(activity, "info@support.example", "log", "", log);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Compared with the authority registered for GenericFileProvider, not with a literal, so
        // the test follows the manifest.
        assertEquals(activity.getPackageManager().getProviderInfo(new ComponentName(activity, GenericFileProvider.class), 0).authority,
                uri.getAuthority());
        // The provider maps the URI back to the file.
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            // With a null projection, FileProvider's query returns the display name and size
            // columns.
            file.moveToFirst();
            assertEquals("app.log", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The size must equal the bytes written: "log line" is 8 bytes in UTF-8.
            assertEquals(log.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
