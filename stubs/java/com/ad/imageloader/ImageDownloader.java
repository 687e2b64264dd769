// Stand-in for the image loader the tutorial holds: nothing is loaded through it, so finalizing only releases the context.
package com.ad.imageloader;

import android.content.Context;

public class ImageDownloader {
    private Context mContext;

    public ImageDownloader(Context context) {
        mContext = context;
    }

    public void finalizeLoader() {
        mContext = null;
    }
}
