/*
 * Downloads an image URL on a shared background pool and decodes it into a Bitmap. The Bitmap and
 * the chosen scale type are then posted to the ImageView on the main thread. The two public
 * methods differ only in the scale type.
 */
package com.obroro.xiaolong.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：后台线程下载，主线程显示；加载失败时保留原图
 */
public class ImageLoaderManager {
    /**
     * Shared by every load, so at most two downloads run at once and later ones wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    public static void setLoadPhoto(String url, ImageView imageView) {
        load(url, imageView, ImageView.ScaleType.CENTER_CROP);
    }

    public static void setLoadBigImg(String url, ImageView imageView) {
        load(url, imageView, ImageView.ScaleType.FIT_CENTER);
    }

    private static void load(final String url, final ImageView imageView, final ImageView.ScaleType scaleType) {
        // Created on the calling thread but bound to the main looper, so the view is only touched
        // on the UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A malformed URL, a network error or a decode failure all end in the catch below,
                // and the view keeps whatever it showed before.
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data that is not an image. In that case
                    // nothing is posted and the old picture stays.
                    if (bitmap != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // The scale type is set only together with the new bitmap, so a
                                // failed load does not change how the old image is scaled.
                                imageView.setScaleType(scaleType);
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception ignored) {
                    // 保留原图
                }
            }
        });
    }
}
