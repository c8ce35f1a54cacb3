package com.calrazo.homedj;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calrazo.stubs.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class J16ExploreTest {
    @Test public void a() throws Exception {
        ReplacementServer s = ReplacementServer.start();
        String id = com.calrazo.stubs.server.Creatives.class.getName();
        byte[] png = s.creatives.image(java.util.UUID.nameUUIDFromBytes("artist:amber lanes|#0".getBytes("UTF-8")).toString(), 64);
        System.out.println("J16 png " + png.length);
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        System.out.println("J16 bmp " + b.getWidth() + "x" + b.getHeight() + " c=" + Integer.toHexString(b.getPixel(32, 32)) + " e=" + Integer.toHexString(b.getPixel(1, 1)) + " want " + Integer.toHexString(s.creatives.colour(java.util.UUID.nameUUIDFromBytes("artist:amber lanes|#0".getBytes("UTF-8")).toString())));
    }
}
