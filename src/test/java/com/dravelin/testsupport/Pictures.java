package com.dravelin.testsupport;

import android.graphics.Bitmap;
import android.os.Looper;

import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.dravelin.thid.THIDFaceSDK;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Pictures drawn in code for the tests, and the steps a test takes behind the licence gate.
 * Person 0 is a dark oval with light eyes and mouth; person 1 a dark ring round a light oval with
 * a dark nose; both on a light background.
 */
public final class Pictures {
    public static final int BACKGROUND = 220;

    private Pictures() {
    }

    public static Bitmap face(int person, int width, int height) {
        int[] px = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float u = (x - width / 2f) / (width * 0.2f);
                float t = (y - height / 2f) / (height * 0.3f);
                int v = BACKGROUND;
                if (u * u + t * t <= 1) {
                    if (person == 0) {
                        boolean eye = Math.pow(Math.abs(u) - 0.4, 2) + Math.pow(t + 0.3, 2) < 0.03;
                        boolean mouth = Math.abs(u) < 0.4 && t > 0.4 && t < 0.55;
                        v = eye || mouth ? 200 : 90;
                    } else {
                        boolean inner = u * u + t * t < 0.4;
                        boolean nose = Math.abs(u) < 0.1 && t > -0.3 && t < 0.3;
                        v = inner && !nose ? 210 : 60;
                    }
                }
                px[y * width + x] = 0xff000000 | v << 16 | v << 8 | v;
            }
        }
        return Bitmap.createBitmap(px, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Where person 0 or 1 stands in a 320x240 picture. */
    public static THIDFaceRect drawnFace() {
        THIDFaceRect rect = new THIDFaceRect();
        rect.left = 96;
        rect.top = 48;
        rect.right = 224;
        rect.bottom = 192;
        return rect;
    }

    public static Bitmap plain(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff000000 | BACKGROUND << 16 | BACKGROUND << 8 | BACKGROUND);
        return bmp;
    }

    /** A 7x7 box blur of the bitmap. */
    public static Bitmap blur(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        byte[] g = gray(src);
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sum = 0, n = 0;
                for (int dy = -3; dy <= 3; dy++) {
                    for (int dx = -3; dx <= 3; dx++) {
                        int xx = Math.min(w - 1, Math.max(0, x + dx)), yy = Math.min(h - 1, Math.max(0, y + dy));
                        sum += g[yy * w + xx] & 255;
                        n++;
                    }
                }
                int v = sum / n;
                px[y * w + x] = 0xff000000 | v << 16 | v << 8 | v;
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** One byte a pixel: the blue channel, which equals the gray of the drawn pictures. */
    public static byte[] gray(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] g = new byte[w * h];
        for (int i = 0; i < px.length; i++) {
            g[i] = (byte) px[i];
        }
        return g;
    }

    /** NV21: the gray as Y plane, then neutral V,U. */
    public static byte[] nv21(Bitmap bmp) {
        byte[] g = gray(bmp);
        byte[] yuv = new byte[g.length * 3 / 2];
        System.arraycopy(g, 0, yuv, 0, g.length);
        java.util.Arrays.fill(yuv, g.length, yuv.length, (byte) 128);
        return yuv;
    }

    public static byte[] jpeg(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * The licence check refuses every init here; a test goes on behind it by setting the
     * detector's private flag itself.
     */
    public static void passLicenceGate(Object faceDetect) throws Exception {
        Field f = faceDetect.getClass().getDeclaredField("initialized");
        f.setAccessible(true);
        f.setBoolean(faceDetect, true);
    }

    /** The same for the THIDFaceSDK stand-in behind FaceEngine, whose flag is static. */
    public static void passThidLicenceGate() throws Exception {
        Field f = THIDFaceSDK.class.getDeclaredField("licensed");
        f.setAccessible(true);
        f.setBoolean(null, true);
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Runs the main looper and polls until the condition holds or 5 s pass. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
