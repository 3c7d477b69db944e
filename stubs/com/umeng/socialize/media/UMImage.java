/*
 * Stand-in for the Umeng share SDK's UMImage: a thumbnail from a drawable resource, which the
 * stand-in's text share leaves out.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int resourceId) {
    }
}
