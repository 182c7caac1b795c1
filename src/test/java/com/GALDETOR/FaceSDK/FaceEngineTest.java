/*
 * Exercises FaceEngine, the V731 path, under Robolectric. It covers init writing a hardware-info
 * file, JPEG decoding to gray bytes, detection, extraction and verification on raw bytes and on
 * GrayImg, a gallery of named features kept per group, asset copying, and a V731 FaceMatchWrapper.
 * setUp runs passThidLicenceGate before every test. The feature helper chains one full-frame
 * detection with extraction, so tests can compare pictures by score alone.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Rect;

import com.dravelin.thid.GrayImg;
import com.dravelin.thid.SearchCand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.dravelin.testsupport.Pictures.drawnFace;
import static com.dravelin.testsupport.Pictures.face;
import static com.dravelin.testsupport.Pictures.gray;
import static com.dravelin.testsupport.Pictures.jpeg;
import static com.dravelin.testsupport.Pictures.passThidLicenceGate;
import static com.dravelin.testsupport.Pictures.plain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceEngineTest {
    private static final int W = 320, H = 240;
    /**
     * JUnit 4 builds a new test object for each test method, so each test starts with its own
     * engine instance.
     */
    private final FaceEngine engine = new FaceEngine();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // With the gate passed in advance, every test can detect and extract, but the first test
        // still expects init itself to return -10.
        passThidLicenceGate();
    }

    /**
     * Detects in the whole frame with sizes 60 to 240, requires exactly one face, and extracts
     * that face into a buffer of getTemplateSize bytes.
     */
    private byte[] feature(byte[] gray) {
        THIDFaceRect[] faces = {new THIDFaceRect()};
        // The count starts at the array's length, as these tests set it before every detection
        // call.
        int[] count = {1};
        assertEquals(0, engine.detectFaces(gray, W, H, new Rect(0, 0, W, H), 60, 240, faces, count));
        assertEquals(1, count[0]);
        byte[] feat = new byte[engine.getTemplateSize()];
        assertEquals(0, engine.extractFeature(gray, W, H, faces[0], feat));
        return feat;
    }

    @Test
    public void initWritesTheHardwareInfoAndIsRefusedByTheLicence() throws Exception {
        File dir = new File(context.getFilesDir(), "v731");
        // uninit returns 0 even when no init has succeeded.
        assertEquals(0, engine.uninit());
        // An init refused with -10 still writes hwinfo.dat into the given directory, and that file
        // names the app's package.
        assertEquals(-10, engine.init(dir.getPath(), "no-key", context));
        // the library refuses extraction while init has not succeeded
        assertEquals(-10, engine.extractFeature(gray(face(0, W, H)), W, H, drawnFace(), new byte[engine.getTemplateSize()]));
        String info = new String(Files.readAllBytes(new File(dir, "hwinfo.dat").toPath()));
        assertTrue(info, info.contains("package=" + context.getPackageName()));
        // A null directory or a null context gives -301.
        assertEquals(-301, engine.init(null, "no-key", context));
        assertEquals(-301, engine.init(dir.getPath(), "no-key", null));
        assertEquals(0, engine.uninit());
    }

    @Test
    public void readsJpegDetectsAndVerifies() {
        // The decoded result holds one byte per pixel: 320 * 240 = 76,800.
        byte[] gray = engine.readJpg(jpeg(face(0, W, H)));
        assertEquals(W * H, gray.length);
        // With invalid image data disallowed in Robolectric's BitmapFactory shadow, three junk
        // bytes fail to decode and readJpg returns null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(engine.readJpg(new byte[]{1, 2, 3}));

        byte[] a = feature(gray);
        byte[] b = feature(gray(face(1, W, H)));
        float[] score = new float[1];
        // Two separate extractions of the same picture score above 0.9, and the other face scores
        // below 0.5.
        assertEquals(0, engine.verify(a, feature(gray(face(0, W, H))), score));
        assertTrue("same face " + score[0], score[0] > 0.9f);
        engine.verify(a, b, score);
        assertTrue("different faces " + score[0], score[0] < 0.5f);

        // the GrayImg forms
        GrayImg img = new GrayImg();
        // The GrayImg forms read the bytes and the size from the object, but extractFeature is
        // still given W and H as well.
        img.raw = gray;
        img.width = W;
        img.height = H;
        THIDFaceRect[] faces = {new THIDFaceRect()};
        int[] count = {1};
        assertEquals(0, engine.detectFaces(img, new Rect(0, 0, W, H), 60, 240, faces, count));
        assertEquals(96, faces[0].left, 3);
        byte[] c = new byte[engine.getTemplateSize()];
        assertEquals(0, engine.extractFeature(img, W, H, faces[0], c));
        engine.verify(a, c, score);
        assertTrue(score[0] > 0.9f);

        // The previous call overwrote count, so it is reset to 1 before the frame is reused.
        count[0] = 1;
        // A plain frame returns 0 and reports no face, while a null frame gives -301.
        assertEquals(0, engine.detectFaces(gray(plain(W, H)), W, H, new Rect(0, 0, W, H), 60, 240, faces, count));
        assertEquals(0, count[0]);
        assertEquals(-301, engine.detectFaces(null, W, H, new Rect(), 60, 240, faces, count));
    }

    @Test
    public void galleryInsertsSearchesRemovesAndClears() {
        // The gallery keeps features per group, so carol in group 8 doesn't count toward group 7's
        // two entries.
        int group = 7;
        byte[] a = feature(gray(face(0, W, H)));
        byte[] b = feature(gray(face(1, W, H)));
        assertEquals(0, engine.dbInsert(group, "alice", a));
        assertEquals(0, engine.dbInsert(group, "bob", b));
        assertEquals(0, engine.dbInsert(group + 1, "carol", b));
        assertEquals(2, engine.dbCount(group));

        List<SearchCand> found = new ArrayList<SearchCand>();
        // With threshold 0 both entries come back, best first, so bob leads for b's feature.
        // Threshold 0.9 leaves only alice for a.
        assertEquals(0, engine.dbSearch(group, b, found, 5, 0.0f));
        assertEquals("bob", found.get(0).name);
        assertTrue(found.get(0).score > found.get(found.size() - 1).score);
        // Clearing the list keeps the size check below to the second search's results alone.
        found.clear();
        engine.dbSearch(group, a, found, 5, 0.9f);
        assertEquals(1, found.size());
        assertEquals("alice", found.get(0).name);

        // Removing a name succeeds once, and the second removal gives a negative code.
        assertEquals(0, engine.dbRemove(group, "alice"));
        assertTrue(engine.dbRemove(group, "alice") < 0);
        assertEquals(1, engine.dbCount(group));
        // dbClear empties group 7 and leaves group 8's single entry.
        assertEquals(0, engine.dbClear(group));
        assertEquals(0, engine.dbCount(group));
        assertEquals(1, engine.dbCount(group + 1));
        // A negative group is refused with -301.
        assertEquals(-301, engine.dbInsert(-1, "x", a));
    }

    @Test
    public void copyAssetsCopiesTheFolder() throws Exception {
        File out = new File(context.getCacheDir(), "v731-assets");
        assertEquals(0, engine.copyAssets(context, "sdkdata", out.getPath()));
        // model_b.dat is copied byte for byte from the sdkdata assets. A null context gives -301.
        assertArrayEquals("model-b\n".getBytes(), Files.readAllBytes(new File(out, "model_b.dat").toPath()));
        assertEquals(-301, engine.copyAssets(null, "sdkdata", out.getPath()));
    }

    @Test
    public void wrapperVersion731RunsThroughTheEngine() {
        // The V731 wrapper's init gives -10, yet the gate passed in setUp lets its extraction,
        // verification and detection succeed.
        FaceMatchWrapper wrapper = new FaceMatchWrapper(FaceSDKVersion.V731.ordinal());
        assertEquals(-10, wrapper.HS_InitSDK(new File(context.getFilesDir(), "w731").getPath(), context));
        // The wrapper reports the engine's template size as its feature length.
        assertEquals(engine.getTemplateSize(), wrapper.HS_GetFeatLength());
        byte[] a = new byte[wrapper.HS_GetFeatLength()], b = new byte[wrapper.HS_GetFeatLength()];
        assertEquals(0, wrapper.HS_ExtractFeat(face(0, W, H), a));
        assertEquals(0, wrapper.HS_ExtractFeat(face(1, W, H), b));
        float[] score = new float[1];
        assertEquals(0, wrapper.HS_FeatVerifyFeat(a, a, score));
        assertEquals(1f, score[0], 0.001f);
        wrapper.HS_FeatVerifyFeat(a, b, score);
        assertTrue(score[0] < 0.5f);

        THIDFaceRect[] faces = {new THIDFaceRect(), new THIDFaceRect()};
        int[] count = {2};
        assertEquals(0, wrapper.HS_FaceDetect(gray(face(1, W, H)), W, H, new Rect(0, 0, W, H), 60, 240, faces, count));
        assertEquals(1, count[0]);
        // Under V731 the one-to-many comparison returns -1, even for a feature compared with
        // itself.
        assertEquals(-1, wrapper.HS_OneFeatVerifyNFeat(a, new byte[][]{a}, new float[1]));
        assertEquals(0, wrapper.HS_UnInitSDK());
    }
}
