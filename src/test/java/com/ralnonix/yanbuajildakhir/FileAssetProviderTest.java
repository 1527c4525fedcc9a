/*
 * Checks the content provider for the assets authority through a ContentResolver. A query returns
 * the asset's file name and byte size, and opening the URI returns the same bytes as the asset
 * itself. Its type is image/jpeg for a .jpg, and a missing asset fails with a
 * FileNotFoundException whose message names the URI.
 */
package com.ralnonix.yanbuajildakhir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void answersQueryOpenAndTypeForAnAsset() throws Exception {
        String asset = "Gallery189651/gallery_3/photo_2.jpg";
        // The path after the authority is the asset path, used unchanged.
        Uri uri = Uri.parse("content://com.ralnonix.yanbuajildakhir.assets/" + asset);
        byte[] bytes = context.getAssets().open(asset).readAllBytes();
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            // The cursor holds one row: DISPLAY_NAME is only the last path segment, and SIZE is
            // the asset's length in bytes.
            row.moveToFirst();
            assertEquals("photo_2.jpg", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertArrayEquals(bytes, resolver.openInputStream(uri).readAllBytes());
        assertEquals("image/jpeg", resolver.getType(uri));
    }

    @Test
    public void missingAssetIsFileNotFoundNamingTheUri() throws Exception {
        Uri uri = Uri.parse("content://com.ralnonix.yanbuajildakhir.assets/Gallery189651/gallery_3/missing.jpg");
        try {
            resolver.openInputStream(uri);
            fail();
        } catch (FileNotFoundException e) {
            // The message is the app's unable_to_open_file string formatted with the full URI.
            assertEquals(context.getString(R.string.unable_to_open_file, uri), e.getMessage());
        }
    }
}
