package com.dravelin.thid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
 * STAND-IN for the vendor's THIDFaceSDK, which can't be had here. It verifies no licence: init
 * always refuses with -10, and until an init succeeds (never, here) extract refuses with -10 and
 * verify, and so dbSearch, scores 0. Detection, features and similarity are the plain image
 * rules of the native stand-in (stubs/native/face_core.c, built into libTHIDFaceSDK); locate
 * puts the eyes at fixed proportions of the face rect (30% and 70% across, 40% down) and align
 * spreads 88 points over the face box they imply. The gallery is kept in memory.
 */
public class THIDFaceSDK {
    public static final int THID_COMMON_E_LICENSE = -10;
    private static final int ERR_INVALID_PARAM = -1;
    private static final int ERR_NOT_FOUND = -2;
    private static final int POINT_COUNT = 88;

    private static class Entry {
        int id;
        String name;
        byte[] feature;
    }

    private static final List<Entry> gallery = new ArrayList<Entry>();
    /** Set only by a successful init. */
    private static boolean licensed;

    /** The licence can't be verified by the stand-in, and no key exists: always refused. */
    public static int init(String key, String path, Object context) {
        return THID_COMMON_E_LICENSE;
    }

    public static int uninit() {
        licensed = false;
        return 0;
    }

    public static int templateSize() {
        return nativeTemplateSize();
    }

    /** Decodes the JPEG to gray; null for bytes that are no picture. */
    public static GrayImg readJPG(byte[] data) {
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp == null) {
            return null;
        }
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
        }
        GrayImg gray = new GrayImg();
        gray.width = bmp.getWidth();
        gray.height = bmp.getHeight();
        gray.raw = new byte[gray.width * gray.height];
        ByteBuffer argb = ByteBuffer.allocate(gray.width * gray.height * 4);
        bmp.copyPixelsToBuffer(argb);
        nativeToGray(argb.array(), gray.raw, gray.raw.length);
        return gray;
    }

    public static int detect(GrayImg gray, Rect rect, DetectParam param, int maxFaces, List<FacePos> faces) {
        if (gray == null || gray.raw == null || rect == null || param == null || faces == null
                || gray.raw.length < gray.width * gray.height) {
            return ERR_INVALID_PARAM;
        }
        int[] face = new int[4];
        int[] area = {rect.left, rect.top, rect.right, rect.bottom, param.minFaceSize, param.maxFaceSize};
        if (maxFaces > 0 && nativeDetect(gray.raw, gray.width, gray.height, area, face) > 0) {
            FacePos pos = new FacePos();
            pos.rect.left = face[0];
            pos.rect.top = face[1];
            pos.rect.right = face[2];
            pos.rect.bottom = face[3];
            faces.add(pos);
        }
        return 0;
    }

    public static int locate(GrayImg gray, Rect rect, EyePos eyePos) {
        if (gray == null || rect == null || eyePos == null || rect.right <= rect.left || rect.bottom <= rect.top) {
            return ERR_INVALID_PARAM;
        }
        int w = rect.right - rect.left;
        int h = rect.bottom - rect.top;
        eyePos.leftX = rect.left + w * 3 / 10;
        eyePos.rightX = rect.left + w * 7 / 10;
        eyePos.leftY = eyePos.rightY = rect.top + h * 4 / 10;
        eyePos.chinY = rect.bottom;
        return 0;
    }

    /** Fills the points evenly round the face box the eyes imply, 22 a side. */
    public static int align(GrayImg gray, EyePos eyePos, Point[] points) {
        if (gray == null || eyePos == null || points == null || points.length < POINT_COUNT) {
            return ERR_INVALID_PARAM;
        }
        int d = eyePos.rightX - eyePos.leftX;
        int left = eyePos.leftX - d * 3 / 4;
        int right = eyePos.rightX + d * 3 / 4;
        int top = eyePos.leftY - (eyePos.chinY - eyePos.leftY) * 2 / 3;
        int bottom = eyePos.chinY;
        int side = POINT_COUNT / 4;
        for (int i = 0; i < side; i++) {
            int x = left + (right - left) * i / side;
            int y = top + (bottom - top) * i / side;
            points[i] = new Point(x, top);
            points[side + i] = new Point(right, y);
            points[2 * side + i] = new Point(right - (x - left), bottom);
            points[3 * side + i] = new Point(left, bottom - (y - top));
        }
        return 0;
    }

    /** The feature of the region the points span. */
    public static int extract(GrayImg gray, Point[] points, byte[] feature) {
        if (gray == null || gray.raw == null || points == null || feature == null) {
            return ERR_INVALID_PARAM;
        }
        if (!licensed) {
            return THID_COMMON_E_LICENSE;
        }
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Point p : points) {
            if (p == null) {
                return ERR_INVALID_PARAM;
            }
            box[0] = Math.min(box[0], p.x);
            box[1] = Math.min(box[1], p.y);
            box[2] = Math.max(box[2], p.x);
            box[3] = Math.max(box[3], p.y);
        }
        nativeExtract(gray.raw, gray.width, gray.height, box, feature);
        return 0;
    }

    public static float verify(byte[] feature1, byte[] feature2) {
        return licensed ? nativeVerify(feature1, feature2) : 0f;
    }

    /** Stores the feature under group id and name, replacing an entry of the same pair. */
    public static synchronized int dbInsert(int id, String name, byte[] feature) {
        dbRemove(id, name);
        Entry e = new Entry();
        e.id = id;
        e.name = name;
        e.feature = feature.clone();
        gallery.add(e);
        return 0;
    }

    public static synchronized int dbRemove(int id, String name) {
        for (Iterator<Entry> it = gallery.iterator(); it.hasNext(); ) {
            Entry e = it.next();
            if (e.id == id && e.name.equals(name)) {
                it.remove();
                return 0;
            }
        }
        return ERR_NOT_FOUND;
    }

    public static synchronized int dbClear(int gid) {
        for (Iterator<Entry> it = gallery.iterator(); it.hasNext(); ) {
            if (it.next().id == gid) {
                it.remove();
            }
        }
        return 0;
    }

    public static synchronized int dbCount(int gid) {
        int count = 0;
        for (Entry e : gallery) {
            if (e.id == gid) {
                count++;
            }
        }
        return count;
    }

    /** Up to n of group gid's entries scoring at least threshold, best first. */
    public static synchronized int dbSearch(int gid, byte[] feature, List<SearchCand> candidates, int n, float threshold) {
        List<SearchCand> found = new ArrayList<SearchCand>();
        for (Entry e : gallery) {
            if (e.id != gid) {
                continue;
            }
            float score = verify(feature, e.feature);
            if (score >= threshold) {
                SearchCand cand = new SearchCand();
                cand.id = e.id;
                cand.name = e.name;
                cand.score = score;
                found.add(cand);
            }
        }
        Collections.sort(found, (a, b) -> Float.compare(b.score, a.score));
        candidates.addAll(found.subList(0, Math.max(0, Math.min(n, found.size()))));
        return 0;
    }

    private static native int nativeTemplateSize();

    private static native int nativeDetect(byte[] gray, int width, int height, int[] area, int[] face);

    private static native void nativeExtract(byte[] gray, int width, int height, int[] rect, byte[] feature);

    private static native float nativeVerify(byte[] feature1, byte[] feature2);

    private static native void nativeToGray(byte[] argb, byte[] gray, int pixels);
}
