/*
 * Exercises FaceMatchWrapper under Robolectric, mostly for V811 and once for V72_Small. It covers
 * asset copying, the codes returned before the licence gate, detection, tracking ids, extraction
 * from raw and bitmap input, one-to-one and one-to-many scoring, gray conversion, NV21 rotation
 * and mirroring, face quality and face attributes. openGate reproduces the state the later tests
 * rely on: HS_InitSDK is refused, and then the gate is passed on the wrapper's detector field.
 * Rectangles are checked within 3 pixels.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static com.dravelin.testsupport.Pictures.drawnFace;
import static com.dravelin.testsupport.Pictures.face;
import static com.dravelin.testsupport.Pictures.field;
import static com.dravelin.testsupport.Pictures.gray;
import static com.dravelin.testsupport.Pictures.passLicenceGate;
import static com.dravelin.testsupport.Pictures.plain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceMatchWrapperTest {
    private static final int W = 320, H = 240;
    private Context context;
    private FaceMatchWrapper wrapper;
    private byte[] faceA, faceB;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Every test gets a new V811 wrapper, so a gate passed in one test doesn't carry over to
        // the next.
        wrapper = new FaceMatchWrapper(FaceSDKVersion.V811.ordinal());
        faceA = gray(face(0, W, H));
        faceB = gray(face(1, W, H));
    }

    /**
     * Two slots, while the drawn frames hold at most one face.
     */
    private THIDFaceRect[] rects() {
        return new THIDFaceRect[]{new THIDFaceRect(), new THIDFaceRect()};
    }

    /**
     * The refused HS_InitSDK is checked first, and then the gate is passed on the detector field,
     * so later calls run with init refused and the gate open.
     */
    private void openGate() throws Exception {
        String dir = context.getExternalFilesDir("sdkdata").getAbsolutePath();
        assertEquals(-10, wrapper.HS_InitSDK(dir, context));
        passLicenceGate(field(wrapper, "detector"));
    }

    @Test
    public void copyAssetsFileCopiesSdkdataAndSkipsWhatIsAlreadyThere() throws Exception {
        // A model file is placed first. It is 8 bytes, as long as the asset's model-b\n, so the
        // copy keeps it.
        File dir = new File(context.getCacheDir(), "models/v811");
        assertTrue(dir.mkdirs());
        // as long as the asset already: skipped, so its own bytes stay
        Files.write(new File(dir, "model_b.dat").toPath(), "MODEL-B\n".getBytes());

        assertEquals(0, wrapper.HS_CopyAssetsFile(context, dir.getPath()));

        // model_a.dat was absent, so it is copied from the asset.
        assertEquals("model-a-0123456789\n", new String(Files.readAllBytes(new File(dir, "model_a.dat").toPath())));
        assertEquals("MODEL-B\n", new String(Files.readAllBytes(new File(dir, "model_b.dat").toPath())));
        // A null context gives -4.
        assertEquals(-4, wrapper.HS_CopyAssetsFile(null, dir.getPath()));
    }

    @Test
    public void beforeTheLicenceGateExtractionAndComparisonAreRefused() {
        String dir = context.getExternalFilesDir("sdkdata").getAbsolutePath();
        // This form also takes a licence path, and it is still refused with -10.
        assertEquals(-10, wrapper.HS_InitSDK(dir, dir + "/faceidsdk.lic", context));
        byte[] feat = new byte[wrapper.HS_GetFeatLength()];
        // Before the gate every extraction form and both comparisons give -3.
        assertEquals(-3, wrapper.HS_ExtractFeat(faceA, W, H, new THIDFaceRect(), feat));
        assertEquals(-3, wrapper.HS_ExtractFeat(face(0, W, H), feat));
        assertEquals(-3, wrapper.HS_FeatVerifyFeat(feat, feat, new float[1]));
        assertEquals(-3, wrapper.HS_OneFeatVerifyNFeat(feat, new byte[][]{feat}, new float[1]));
    }

    @Test
    public void detectionAndTrackingFindTheDrawnFaceAndNoneInAPlainFrame() throws Exception {
        openGate();
        THIDFaceRect[] faces = rects();
        int[] count = {2};
        // The drawn face spans about (96, 48) to (224, 192), so it is 128 wide and 144 high.
        assertEquals(0, wrapper.HS_FaceDetect(faceA, W, H, new Rect(0, 0, W, H), 60, 240, faces, count));
        assertEquals(1, count[0]);
        assertEquals(96, faces[0].left, 3);
        assertEquals(48, faces[0].top, 3);
        assertEquals(224, faces[0].right, 3);
        assertEquals(192, faces[0].bottom, 3);

        // too small for the minimum size asked for
        count[0] = 2;
        // A minimum size of 200 is larger than the 128 by 144 face, so none is reported.
        assertEquals(0, wrapper.HS_FaceDetect(faceA, W, H, new Rect(0, 0, W, H), 200, 240, rects(), count));
        assertEquals(0, count[0]);

        byte[] none = gray(plain(W, H));
        count[0] = 2;
        // count is reset to 2 because the previous call left it at 0.
        wrapper.HS_FaceDetect(none, W, H, new Rect(0, 0, W, H), 60, 240, rects(), count);
        assertEquals(0, count[0]);

        // the same face keeps its track id; after it is gone a face gets a new one
        int[] tracked = {2};
        // tracked is both input and output: it starts at the slot count and comes back as 1.
        wrapper.HS_THIDFaceTracing(faceA, W, H, new Rect(0, 0, W, H), 60, 240, faces, tracked);
        int id = faces[0].trackid;
        assertEquals(1, tracked[0]);
        wrapper.HS_THIDFaceTracing(faceB, W, H, new Rect(0, 0, W, H), 60, 240, faces, tracked, 3);
        // The track id stays the same when faceB follows faceA.
        assertEquals(id, faces[0].trackid);
        // A frame with no face leaves no tracked face, so the next faceA is given a new id.
        wrapper.HS_THIDFaceTracing(none, W, H, new Rect(0, 0, W, H), 60, 240, faces, tracked);
        assertEquals(0, tracked[0]);
        wrapper.HS_THIDFaceTracing(faceA, W, H, new Rect(0, 0, W, H), 60, 240, faces, tracked);
        assertNotEquals(id, faces[0].trackid);
    }

    @Test
    public void featuresOfOneFaceScoreHighAndOfDifferentFacesLow() throws Exception {
        openGate();
        // Under V811 the feature length is 512.
        assertEquals(512, wrapper.HS_GetFeatLength());
        THIDFaceRect[] faces = rects();
        int[] count = {2};
        wrapper.HS_FaceDetect(faceA, W, H, new Rect(0, 0, W, H), 60, 240, faces, count);
        byte[] rawA = new byte[512], bmpA = new byte[512], bmpB = new byte[512];
        // The raw form takes the detected rect, while the bitmap form finds the face itself. Both
        // fill 512 bytes.
        assertEquals(0, wrapper.HS_ExtractFeat(faceA, W, H, faces[0], rawA));
        assertEquals(0, wrapper.HS_ExtractFeat(face(0, W, H), bmpA));
        assertEquals(0, wrapper.HS_ExtractFeat(face(1, W, H), bmpB));
        // no face in the picture
        assertEquals(-1, wrapper.HS_ExtractFeat(plain(W, H), new byte[512]));
        // The cast picks the Bitmap overload for the null argument, and the call gives -4.
        assertEquals(-4, wrapper.HS_ExtractFeat((Bitmap) null, bmpA));

        float[] score = new float[1];
        // A raw feature and a bitmap feature of the same face score above 0.9.
        assertEquals(0, wrapper.HS_FeatVerifyFeat(rawA, bmpA, score));
        assertTrue("same face " + score[0], score[0] > 0.9f);
        wrapper.HS_FeatVerifyFeat(bmpA, bmpB, score);
        assertTrue("different faces " + score[0], score[0] < 0.5f);

        float[] scores = new float[3];
        // A null gallery entry scores 0 and the call still returns 0. The other slots score below
        // 0.5 and 1.
        assertEquals(0, wrapper.HS_OneFeatVerifyNFeat(bmpB, new byte[][]{bmpA, bmpB, null}, scores));
        assertTrue(scores[0] < 0.5f);
        assertEquals(1f, scores[1], 0.001f);
        assertEquals(0f, scores[2], 0f);
    }

    @Test
    public void v72ExtractsIntoItsOwnFeatureLength() throws Exception {
        // V72_Small has its own feature length, and the buffers are sized from HS_GetFeatLength,
        // not from 512.
        FaceMatchWrapper v72 = new FaceMatchWrapper(FaceSDKVersion.V72_Small.ordinal());
        assertEquals(-10, v72.HS_InitSDK(context.getExternalFilesDir("v72").getAbsolutePath(), context));
        passLicenceGate(field(v72, "detector"));
        byte[] a = new byte[v72.HS_GetFeatLength()], b = new byte[v72.HS_GetFeatLength()];
        assertEquals(0, v72.HS_ExtractFeat(face(0, W, H), a));
        assertEquals(0, v72.HS_ExtractFeat(face(1, W, H), b));
        float[] score = new float[1];
        v72.HS_FeatVerifyFeat(a, a, score);
        assertEquals(1f, score[0], 0.001f);
        v72.HS_FeatVerifyFeat(a, b, score);
        assertTrue(score[0] < 0.5f);
        assertEquals(0, v72.HS_UnInitSDK());
    }

    @Test
    public void grayImageIsTheLumaOfTheBitmap() {
        Bitmap bmp = face(0, W, H);
        // Converting the bitmap gives the same bytes as the gray frame from setUp.
        assertArrayEquals(faceA, wrapper.HS_GetGrayImage(bmp));
        // A 2 by 2 bitmap of red, green, blue and white pixels.
        Bitmap small = Bitmap.createBitmap(new int[]{0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff}, 2, 2,
                Bitmap.Config.ARGB_8888);
        byte[] out = new byte[4];
        wrapper.HS_GetGrayImage(small, out);
        // Pure red, green and blue give 76, 149 and 28, and white gives 255. Values above 127 are
        // written with byte casts.
        assertArrayEquals(new byte[]{76, (byte) 149, 28, (byte) 255}, out);
    }

    @Test
    public void yuvRotatesClockwiseAndMirrors() {
        // 4x2 NV21: Y plane then one row of V,U pairs
        byte[] yuv = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21};
        assertEquals(0, wrapper.HS_YUVRotateMirror(yuv, 4, 2, 90, 0));
        // At 90 degrees the 4 by 2 luma becomes 2 by 4. Each output row is one column read bottom
        // to top, so column 0 gives 5,1. The chroma bytes stay where they were.
        assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4, 10, 11, 20, 21}, yuv);
        byte[] mirrored = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21};
        // With 180 degrees and mirror flag 1, only the two luma rows swap places.
        assertEquals(0, wrapper.HS_YUVRotateMirror(mirrored, 4, 2, 180, 1));
        // 180 degrees then left-right: upside down
        assertArrayEquals(new byte[]{5, 6, 7, 8, 1, 2, 3, 4, 10, 11, 20, 21}, mirrored);
    }

    @Test
    public void qualityRanksTheSharpPictureAboveTheBlurredOne() {
        Bitmap sharp = face(0, W, H);
        FaceQualityScore sharpScore = new FaceQualityScore(), blurScore = new FaceQualityScore();
        // The rect runs from 40 to 200 vertically, so the reported height is 160.
        Rect rect = new Rect(90, 40, 230, 200);
        assertEquals(0, wrapper.HS_GetFaceQualityFast(faceA, W, H, rect, sharpScore));
        // The same picture blurred must score lower in sharpness and in the final quality.
        assertEquals(0, wrapper.HS_GetFaceQualityFast(gray(com.dravelin.testsupport.Pictures.blur(sharp)), W, H, rect, blurScore));
        assertTrue(sharpScore.sharpness > blurScore.sharpness);
        assertTrue(sharpScore.finalQualityScore > blurScore.finalQualityScore);
        assertEquals(1, sharpScore.facePosition);
        assertEquals(160f, sharpScore.height, 0f);
        // Scans the rect for the lowest and highest luma, with & 0xff reading each byte as 0 to
        // 255. The score's dynamic range must equal their difference.
        int lo = 255, hi = 0;
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                lo = Math.min(lo, faceA[y * W + x] & 0xff);
                hi = Math.max(hi, faceA[y * W + x] & 0xff);
            }
        }
        assertEquals(hi - lo, sharpScore.grayDynRange);
        // A null frame gives -4.
        assertEquals(-4, wrapper.HS_GetFaceQualityFast(null, W, H, rect, sharpScore));
    }

    @Test
    public void attributesComeFromTheFaceRegion() {
        THIDFaceRect rect = drawnFace();
        FaceAttribute a = new FaceAttribute(), b = new FaceAttribute();
        assertEquals(0, wrapper.HS_FaceAttributes(faceA, W, H, rect, a));
        assertEquals(0, wrapper.HS_FaceAttributes(faceB, W, H, rect, b));
        // The seven expression scores sum to 1 within 0.001.
        float sum = a.anger + a.disgust + a.fear + a.happy + a.neutral + a.sadness + a.surprise;
        assertEquals(1f, sum, 0.001f);
        assertTrue(a.age >= 10 && a.age <= 70);
        // The two faces' male scores must differ by more than 0.01.
        assertNotEquals(a.male, b.male, 0.01f);
        // A null rect gives -4.
        assertEquals(-4, wrapper.HS_FaceAttributes(faceA, W, H, null, a));
    }
}
