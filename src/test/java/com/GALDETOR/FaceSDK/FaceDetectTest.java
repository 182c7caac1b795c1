/*
 * Exercises FaceDetect, built for the V811 version, under Robolectric against grayscale frames
 * from the test picture helpers. Return codes are checked before and after the licence gate is
 * passed, together with face rectangles, feature extraction and comparison, expression, version
 * and model-size queries, and asset copying. setUp builds a fresh detector and two frames for
 * every test, and the tests treat those frames as different faces. A test that needs licensed
 * calls runs passLicenceGate on the detector before making them. Positions are checked with a
 * tolerance of 3 pixels.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import static com.dravelin.testsupport.Pictures.face;
import static com.dravelin.testsupport.Pictures.gray;
import static com.dravelin.testsupport.Pictures.passLicenceGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectTest {
    /**
     * Every frame is 320 by 240 with one byte per pixel, and each detection call is given the same
     * width and height.
     */
    private static final int W = 320, H = 240;
    private FaceDetect detector;
    private byte[] faceA, faceB;

    @Before
    public void setUp() {
        detector = new FaceDetect(FaceSDKVersion.V811.ordinal());
        faceA = gray(face(0, W, H));
        faceB = gray(face(1, W, H));
    }

    /**
     * Each slot gets its own rect, so the detector is never handed a null element, and the array
     * length sets how many slots a call is offered.
     */
    private THIDFaceRect[] rects(int n) {
        THIDFaceRect[] rects = new THIDFaceRect[n];
        for (int i = 0; i < n; i++) {
            rects[i] = new THIDFaceRect();
        }
        return rects;
    }

    @Test
    public void licenceDirIsRefusedAndFullFrameDetectionWaitsForInit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A null licence directory gives -4 and an existing directory gives -10. Until the gate is
        // passed, full-frame detection gives -3 even with a valid frame.
        assertEquals(-4, detector.initWithLicenseDir(null));
        assertEquals(-10, detector.initWithLicenseDir(context.getFilesDir().getPath()));
        THIDFaceRect[] faces = rects(2);
        int[] count = new int[1];
        assertEquals(-3, detector.detectFaces(faceA, W, H, faces, count));

        // With the gate passed, the same call returns 0, reports a single face and puts its left
        // edge within 3 of 96.
        passLicenceGate(detector);
        assertEquals(0, detector.detectFaces(faceA, W, H, faces, count));
        assertEquals(1, count[0]);
        assertEquals(96, faces[0].left, 3);
        // A null frame is refused with -4 even after the gate is passed.
        assertEquals(-4, detector.detectFaces(null, W, H, faces, count));
        // the library's own refusal of a frame shorter than its size comes back too
        assertEquals(-4, detector.detectFaces(new byte[16], W, H, faces, count));
    }

    @Test
    public void limitedDetectionAndTrackingFindTheFaceInTheSearchRect() {
        // Twenty slots are offered, so only the search rect and the size range decide how many
        // faces are reported.
        THIDFaceRect[] faces = rects(20);
        int[] count = new int[1];
        // The limited search runs here without passLicenceGate. Over the whole frame with sizes 60
        // to 240 it finds the face; a strip 90 wide at the left edge finds none.
        assertEquals(0, detector.detectFacesLimited(faceA, W, H, new Rect(0, 0, W, H), 60, 240, faces, count));
        assertEquals(1, count[0]);
        // a search rect beside the face holds none
        assertEquals(0, detector.detectFacesLimited(faceA, W, H, new Rect(0, 0, 90, H), 20, 240, faces, count));
        assertEquals(0, count[0]);

        // Tracking uses its own count array, and on faceB it reports one face whose bottom edge
        // lies within 3 of 192.
        int[] tracked = new int[1];
        assertEquals(0, detector.trackFaceRects(faceB, W, H, new Rect(0, 0, W, H), 60, 240, faces, tracked, 1));
        assertEquals(1, tracked[0]);
        assertEquals(192, faces[0].bottom, 3);
    }

    @Test
    public void featuresCompareOneToOneAndToMany() throws Exception {
        // One face rectangle is used as four ints for both frames, and the 512-byte buffers are
        // reused as feature outputs.
        int[] rect = {80, 30, 240, 210};
        byte[] a = new byte[512], b = new byte[512];
        float[] score = new float[1];
        // the calls that skip the detector's own gate are refused by the library before init
        assertEquals(-10, detector.extractFeatureRaw(faceA, W, H, rect, a));
        assertEquals(-10, detector.compareSingleFeature(a, a, 512, 512, null, score));

        passLicenceGate(detector);
        // With the gate passed, both raw extractions return 0 and fill a and b.
        assertEquals(0, detector.extractFeatureRaw(faceA, W, H, rect, a));
        assertEquals(0, detector.extractFeatureRaw(faceB, W, H, rect, b));

        // A feature compared with itself scores 1 within 0.001.
        assertEquals(0, detector.compareSingleFeature(a, a, 512, 512, null, score));
        assertEquals(1f, score[0], 0.001f);
        float[] scores = new float[2];
        // The scores array has one slot per gallery feature: the copy of a scores 1 and b scores
        // below 0.5.
        assertEquals(0, detector.compareFaceFeatures(a, new byte[][]{a, b}, 512, 512, null, scores));
        assertEquals(1f, scores[0], 0.001f);
        assertTrue(scores[1] < 0.5f);
        // The two-argument compareFeatures gives the same self score of 1 as the single
        // comparison.
        assertEquals(0, detector.compareFeatures(b, b, score));
        assertEquals(1f, score[0], 0.001f);
    }

    @Test
    public void expressionVersionAndModelSize() throws Exception {
        // initExpression succeeds in this test without the gate. The first output slot falls in 10
        // to 70 and the second is 0 or 1.
        assertEquals(0, detector.initExpression("/models"));
        int[] ageGender = new int[2];
        assertEquals(0, detector.getFaceExpression(faceA, new int[]{96, 48, 224, 192}, ageGender, W, H));
        assertTrue(ageGender[0] >= 10 && ageGender[0] <= 70);
        assertTrue(ageGender[1] == 0 || ageGender[1] == 1);

        long[] version = new long[4];
        // The version is written into a four-slot long array, and only the first slot is checked,
        // as a positive value.
        assertEquals(0, detector.getSdkVersion(version));
        assertTrue(version[0] > 0);

        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Before the model file exists the check returns FEATURE_LENGTH_DEFAULT. Once
        // THIDFaceModelV72.dat reaches 100,000,001 bytes it returns DEFAULT_MODEL_CODE, and that
        // call is given the path with a trailing slash.
        assertEquals(FaceDetect.FEATURE_LENGTH_DEFAULT, detector.checkModelSize(dir.getPath()));
        // setLength makes the file that long without writing any content into it.
        try (RandomAccessFile model = new RandomAccessFile(new File(dir, "THIDFaceModelV72.dat"), "rw")) {
            model.setLength(100_000_001L);
        }
        assertEquals(FaceDetect.DEFAULT_MODEL_CODE, detector.checkModelSize(dir.getPath() + "/"));
    }

    @Test
    public void copyAssetsCopiesTheAssetFolder() {
        Context context = RuntimeEnvironment.getApplication();
        File out = new File(context.getCacheDir(), "detect-assets");
        // The sdkdata asset folder is copied into the cache directory, and model_a.dat arrives
        // with 19 bytes. A null asset folder gives -4.
        assertEquals(0, detector.copyAssets(context, "sdkdata", out.getPath()));
        assertEquals(19, new File(out, "model_a.dat").length());
        assertEquals(-4, detector.copyAssets(context, null, out.getPath()));
    }
}
