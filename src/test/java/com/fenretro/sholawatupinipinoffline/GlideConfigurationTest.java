/*
 * Checks the app's Glide configuration by decoding an opaque JPEG and expecting an ARGB_8888
 * bitmap rather than the RGB_565 Glide would otherwise choose.
 */
package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideReadsTheModuleFromTheManifestAndDecodesArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An opaque JPEG: Glide's default format would decode it as RGB_565.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // A one-element array lets the anonymous target store its result, since it can only
        // capture effectively final locals.
        final Bitmap[] decoded = new Bitmap[1];
        Glide.with(context).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Glide decodes off the main thread and delivers on the main looper, so this polls up to
        // 500 times, 10 ms apart (about 5 seconds), idling the looper each round and stopping once
        // a bitmap arrives.
        for (int i = 0; i < 500 && decoded[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(decoded[0]);
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
