/*
 * Subclasses FileProvider without changes, inheriting all of its behavior.
 */
package com.ralnonix.yanbuajildakhir;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
