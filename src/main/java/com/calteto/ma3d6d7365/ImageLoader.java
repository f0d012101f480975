package com.calteto.ma3d6d7365;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from URLs in list rows: the placeholder at once, the downloaded image once it is
 * there.
 */
public class ImageLoader {
    private MemoryCache memoryCache = new MemoryCache();

    // The URL each view was last given. Rows are recycled, so a late download must not land in a
    // view that now shows another song.
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderResId) {
        imageViews.put(imageView, url);
        imageView.setImageResource(placeholderResId);

        if (url == null || url.isEmpty()) {
            return;
        }

        Bitmap cachedBitmap = memoryCache.get(url);
        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream stream = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();

                    if (bitmap == null) {
                        return;
                    }
                    memoryCache.put(url, bitmap);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(imageViews.get(imageView))) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
