/*
 * Exposes files from the app's asset folder through a read-only content provider. The URI path
 * minus its leading slash is the asset path, so a URI with path /img/a.jpg opens asset img/a.jpg.
 * onCreate caches the AssetManager that the open and query methods use. Both open methods return
 * an asset file descriptor or throw FileNotFoundException, while query reports name, size and MIME
 * type. Insert, update and delete change nothing, and getType and query give image/jpeg for every
 * URI.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    /**
     * Set in onCreate; the other methods depend on onCreate having run.
     */
    private AssetManager assets;

    private static String buildErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Returned for any URI, without looking at the path.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // openFd fails with IOException for assets it cannot map directly, such as compressed
        // ones; that failure is turned into a FileNotFoundException carrying the localized
        // message.
        String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                return assets.openFd(path);
            } catch (IOException e) {
                // throw exception below
            }
        }
        throw new FileNotFoundException(buildErrorMessage(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    /**
     * Ignores the MIME filter and options and opens the asset exactly as openAssetFile does.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                return assets.openFd(path);
            } catch (IOException e) {
                // throw exception below
            }
        }
        throw new FileNotFoundException(buildErrorMessage(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Size stays 0 when the asset cannot be opened or is empty, and in that case the SIZE
        // column is left out of the cursor.
        long size = 0;
        String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                AssetFileDescriptor afd = assets.openFd(path);
                if (afd != null) {
                    size = afd.getLength();
                    try {
                        afd.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            } catch (IOException e) {
                // ignore
            }
        }
        String[] columns;
        if (size == 0) {
            columns = new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };
        } else {
            columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA };
        }
        // For example, a 2048-byte asset img/a.jpg gives one row of a.jpg, 2048, image/jpeg,
        // a.jpg; the projection, selection and sort arguments are ignored.
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        if (size == 0) {
            matrixCursor.addRow(new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() });
        } else {
            matrixCursor.addRow(new Object[] { uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment() });
        }

        return matrixCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
