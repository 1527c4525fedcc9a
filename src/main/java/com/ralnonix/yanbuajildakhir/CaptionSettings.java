/*
 * fromContext ignores its Context and returns a new empty object each time;
 * PhotoViewerFragment.newInstance accepts it without reading it.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.Context;

/**
 * Caption settings that the galleries hand to each photo page. The pages show captions in their
 * layout's own style, so it carries no values.
 */
public class CaptionSettings {
    public static CaptionSettings fromContext(Context context) {
        return new CaptionSettings();
    }
}
