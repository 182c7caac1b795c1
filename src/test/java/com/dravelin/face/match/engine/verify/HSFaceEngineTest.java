/*
 * Tests HSFaceEngine through its public calls under Robolectric. A fresh engine per test has
 * callbacks that collect detections, verify results, comparisons, extraction times and 1:N matches
 * into lists. Helpers feed drawn pictures and wait by polling while running the main looper, so
 * results posted there arrive. Create returns -10 here, so tests that need features or matching
 * set the detector's private initialized flag by reflection. Some tests read private engine fields
 * (frameProcessing, featureExtracting, featureStore) to tell when the engine is idle.
 */
package com.dravelin.face.match.engine.verify;

import android.content.Context;
import android.os.Looper;

import com.GALDETOR.FaceSDK.FaceAttribute;
import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.dravelin.face.match.engine.cache.FeatureStore;
import com.dravelin.face.match.engine.model.HSFECacheFrame;
import com.dravelin.face.match.engine.model.HSFEChannelParameters;
import com.dravelin.face.match.engine.model.HSFEFeatTime;
import com.dravelin.face.match.engine.model.HSFEFrame;
import com.dravelin.face.match.engine.model.HSFEImage;
import com.dravelin.face.match.engine.model.HSFEImageFormat;
import com.dravelin.face.match.engine.model.HSFEThreshold;
import com.dravelin.face.match.engine.model.HSFEVerifyInputData;
import com.dravelin.face.match.engine.model.HSFEVerifyResult;
import com.dravelin.face.match.engine.model.HsfeFeature;
import com.dravelin.face.match.engine.model.HsfeMatchResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.dravelin.testsupport.Pictures.await;
import static com.dravelin.testsupport.Pictures.drawnFace;
import static com.dravelin.testsupport.Pictures.face;
import static com.dravelin.testsupport.Pictures.field;
import static com.dravelin.testsupport.Pictures.gray;
import static com.dravelin.testsupport.Pictures.jpeg;
import static com.dravelin.testsupport.Pictures.nv21;
import static com.dravelin.testsupport.Pictures.passLicenceGate;
import static com.dravelin.testsupport.Pictures.plain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HSFaceEngineTest {
    /**
     * The drawn faces fill a 320x240 picture, and drawnFace puts them at left 96, top 48, right
     * 224, bottom 192; the detection checks below compare against those numbers.
     */
    private static final int W = 320, H = 240;
    private Context context;
    private HSFaceEngine engine;
    /**
     * These are copy-on-write lists because callbacks may add from engine threads while the test
     * thread reads their sizes.
     */
    private final List<THIDFaceRect[]> detected = new CopyOnWriteArrayList<>();
    private final List<Integer> faceCounts = new CopyOnWriteArrayList<>();
    private final List<HSFEVerifyResult> verifyResults = new CopyOnWriteArrayList<>();
    private final List<HSFEVerifyResult> comparisons = new CopyOnWriteArrayList<>();
    private final List<HSFEFeatTime> extractions = new CopyOnWriteArrayList<>();
    private final List<HsfeMatchResult> matches = new CopyOnWriteArrayList<>();
    /**
     * Each feed takes the next id, so frames are numbered 1, 2, 3 within a test.
     */
    private int frameId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        engine = new HSFaceEngine();
        engine.hsfeSetProcessFaceCallBack(new HSProcessFaceCallBack() {
            @Override
            public void onDetectResult(THIDFaceRect[] faceRects, int faceNum) {
                detected.add(faceRects);
                faceCounts.add(faceNum);
            }

            @Override
            public void onVerifyResult(HSFEVerifyResult result) {
                verifyResults.add(result);
            }
        });
        engine.setVerifyInfoCallBack(new HSVerifyInfoCallBack() {
            @Override
            public void onVerify(HSFEVerifyResult result) {
                comparisons.add(result);
            }

            @Override
            public void onExFeattime(HSFEFeatTime extime) {
                extractions.add(extime);
            }
        });
        // If the match arrives off the main thread, this assertion throws inside the engine's
        // delivery rather than in the test method.
        engine.setMatchCallback(result -> {
            // the engine hands 1:N results to the main thread, like every other callback
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            matches.add(result);
        });
    }

    /**
     * The flag is set after create, because a create runs the refused init again and would
     * otherwise leave extraction refused.
     */
    private void createBehindTheGate() throws Exception {
        assertEquals(-10, engine.hsfeCreate(context));
        passLicenceGate(field(field(engine, "faceMatcher"), "detector"));
    }

    /** Feeds one frame once the engine takes frames, and waits for its detection result. */
    private int feed(byte[] image, HSFEImageFormat format) throws Exception {
        assertTrue(await(() -> !(Boolean) field(engine, "frameProcessing")));
        // Only results added after this count belong to the frame fed next. For example, with 3
        // results already, the answer is faceCounts.get(3).
        int before = faceCounts.size();
        engine.hsfeInputFrame(new HSFEFrame(1, ++frameId, image, format, W, H));
        assertTrue("no detection result", await(() -> faceCounts.size() > before));
        return faceCounts.get(before);
    }

    private void feedUntilCached(byte[] gray) throws Exception {
        // The helper feeds at most 20 frames and stops as soon as one feature is cached; each pass
        // also waits up to 5 s for the cache to fill.
        for (int i = 0; i < 20 && engine.cacheFrames.isEmpty(); i++) {
            feed(gray, HSFEImageFormat.HSFE_IMG_FORMAT_GRAY);
            await(() -> !engine.cacheFrames.isEmpty());
        }
        assertFalse(engine.cacheFrames.isEmpty());
    }

    private HSFEVerifyResult verify(byte[] jpeg, int timeOutMs) throws Exception {
        int before = verifyResults.size();
        HSFEImage image = new HSFEImage(jpeg, HSFEImageFormat.HSFE_IMG_FORMAT_JPG, W, H);
        // The verify input carries face id 5, the caller's timeout and a note of "card". The call
        // must be accepted with 0 before a result is awaited.
        assertEquals(0, engine.hsfeInputVerifyData(new HSFEVerifyInputData(image, 5, timeOutMs, "card")));
        assertTrue("no verify result", await(() -> verifyResults.size() > before));
        return verifyResults.get(before);
    }

    private byte[] feature(int person) {
        // This returns null while extraction is refused, which the restart test relies on.
        return engine.hsfeExtractFaceFeature(new HSFEImage(gray(face(person, W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, W, H));
    }

    @Test
    public void createDestroyAndCreateAgainKeepsProcessingFrames() throws Exception {
        String dataPath = context.getExternalFilesDir("sdkdata").getAbsolutePath();
        assertEquals(-10, engine.hsfeCreate(context));
        // A face is still detected after the refused create, so detection does not depend on the
        // licence.
        assertEquals(1, feed(gray(face(0, W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_GRAY));
        assertEquals(0, engine.hsfeDestory());

        // The second create passes the data folder and a licence path inside it explicitly, and it
        // is refused the same way.
        assertEquals(-10, engine.hsfeCreate(context, dataPath, dataPath + "/faceidsdk.lic"));
        assertEquals(1, feed(gray(face(1, W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_GRAY));
        assertEquals("3.2.1.0-817LAA", engine.hsfeGetVersion());
    }

    @Test
    public void channelAndThresholdChecksRefuseBadValues() {
        // The third argument 20 is accepted, while 19 is refused below.
        assertEquals(0, engine.hsfeAddChannel(new HSFEChannelParameters(1, HSFEChannelParameters.ChannelMode_1V1, 20)));
        // 0.8 over 0.6 is accepted. The refusals below are the first value at 1.0, the second
        // value negative, and the first below the second.
        assertEquals(0, engine.hsfeSetThresold(new HSFEThreshold(1, 0.8f, 0.6f, 0.2f, 0.4f, false, 0.8f)));
        Runnable[] bad = {
                () -> engine.hsfeAddChannel(null),
                () -> engine.hsfeAddChannel(new HSFEChannelParameters(1, 1, 19)),
                () -> engine.hsfeSetThresold(null),
                () -> engine.hsfeSetThresold(new HSFEThreshold(1, 1.0f, 0.5f, 0.2f, 0.4f, false, 0.7f)),
                () -> engine.hsfeSetThresold(new HSFEThreshold(1, 0.7f, -0.1f, 0.2f, 0.4f, false, 0.7f)),
                () -> engine.hsfeSetThresold(new HSFEThreshold(1, 0.5f, 0.6f, 0.2f, 0.4f, false, 0.7f)),
                () -> engine.hsfeInputFrame(new HSFEFrame(1, 1, new byte[100], HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, 10, 10)),
        };
        // A call that returns hits fail, while an exception of any other type propagates and fails
        // the test as well.
        for (Runnable call : bad) {
            try {
                call.run();
                fail("accepted a bad value");
            } catch (IllegalArgumentException expected) {
                // as the code names it
            }
        }
    }

    @Test
    public void grayJpegAndYuvFramesReportTheFaceThenItsFeatureTime() throws Exception {
        createBehindTheGate();
        assertEquals(1, feed(gray(face(0, W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_GRAY));
        // The tolerance of 3 pixels allows for the detector's rounding against the drawn
        // rectangle.
        assertEquals(96, detected.get(0)[0].left, 3);
        assertEquals(1, feed(jpeg(face(0, W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_JPG));
        assertEquals(48, detected.get(1)[0].top, 3);
        assertEquals(1, feed(nv21(face(1, W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_YUV));
        assertEquals(224, detected.get(2)[0].right, 3);
        // A plain background reports zero faces, yet it still yields a detection callback, which
        // feed waits for.
        assertEquals(0, feed(gray(plain(W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_GRAY));
        assertTrue(await(() -> !extractions.isEmpty()));
        assertTrue(extractions.get(0).timems >= 0);
    }

    @Test
    public void everyExpiredFeatureLeavesTheCacheOnTheNextFrame() throws Exception {
        long now = System.currentTimeMillis();
        // The ages are in milliseconds. After one frame only the 100 ms entry remains, so the
        // cut-off lies between 100 and 3500 ms.
        for (long age : new long[]{5000, 4000, 3500, 100}) {
            HSFECacheFrame old = new HSFECacheFrame();
            old.creatTime = now - age;
            engine.cacheFrames.add(old);
        }
        // The old entries go in before create, and the assertions show that create does not empty
        // the cache.
        engine.hsfeCreate(context);
        feed(gray(plain(W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_GRAY);
        assertEquals(1, engine.cacheFrames.size());
        assertEquals(now - 100, engine.cacheFrames.get(0).creatTime);
    }

    @Test
    public void oneToManyReportsThePersonOnceWithinTwoSeconds() throws Exception {
        createBehindTheGate();
        // and after a restart, whose destroy shut the shared pool down; destroy undoes init, so
        // create runs the refused init again and extraction is refused until the gate is passed
        assertEquals(0, engine.hsfeDestory());
        assertNull(feature(0));
        createBehindTheGate();
        engine.hsfeAddChannel(new HSFEChannelParameters(1, HSFEChannelParameters.ChannelMode_1VN, 60));
        // The 1:N search is expected to answer 0, the id stored with person 1's feature. Person 0
        // is kept under 7.
        assertEquals(0, engine.hsfeAddFeatureToDb(new HsfeFeature(7, feature(0))));
        // person 0 last: the store's spare slots past its end also carry id 0
        assertEquals(0, engine.hsfeAddFeatureToDb(new HsfeFeature(0, feature(1))));

        byte[] personB = gray(face(1, W, H));
        feed(personB, HSFEImageFormat.HSFE_IMG_FORMAT_GRAY);
        assertTrue(await(() -> matches.size() == 1));
        // Person 1 is fed, so the match must carry id 0, the id under which feature(1) was stored.
        assertEquals(0, matches.get(0).id);
        assertTrue(matches.get(0).score > 0.7f);

        // The test waits for the first extraction to finish before feeding again, so the second
        // frame is not skipped.
        assertTrue(await(() -> extractions.size() == 1 && !(Boolean) field(engine, "featureExtracting")));
        feed(personB, HSFEImageFormat.HSFE_IMG_FORMAT_GRAY);
        assertTrue(await(() -> extractions.size() == 2));
        // The sleep plus one more looper run let any late match be delivered before the count of
        // one is checked.
        Thread.sleep(300);
        await(() -> true);
        assertEquals(1, matches.size());
    }

    @Test
    public void oneToOnePassesTheSameFaceFailsAnotherAndNotesNoFace() throws Exception {
        createBehindTheGate();
        byte[] personA = gray(face(0, W, H));
        feedUntilCached(personA);
        HSFEVerifyResult same = verify(jpeg(face(0, W, H)), 500);
        assertTrue(same.pass);
        assertTrue(same.score > 0.7f);
        // The comparison carries the face id 5 given in the verify input.
        assertEquals(5, comparisons.get(0).faceId);

        // The cache is refilled before the next verify, so the second verify has a cached feature
        // to compare against.
        feedUntilCached(personA);
        HSFEVerifyResult other = verify(jpeg(face(1, W, H)), 300);
        assertFalse(other.pass);
        assertTrue(other.score < 0.5f);

        HSFEVerifyResult none = verify(jpeg(plain(W, H)), 300);
        assertFalse(none.pass);
        // Without a face in the card image the result fails and is marked "noface".
        assertEquals("noface", none.note);
    }

    @Test
    public void aScoreAboveTheRejectBottomDoesNotEndTheWaitEarly() throws Exception {
        createBehindTheGate();
        engine.hsfeSetThresold(new HSFEThreshold(1, 0.8f, 0.6f, 0.1f, 0.2f, true, 0.8f));
        // Up to 40 frames are fed until three features are cached, and each feed waits for
        // extraction to end so the next frame is taken.
        for (int i = 0; i < 40 && engine.cacheFrames.size() < 3; i++) {
            feed(gray(face(0, W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_GRAY);
            await(() -> !(Boolean) field(engine, "featureExtracting"));
        }
        assertTrue(engine.cacheFrames.size() >= 3);
        // person 1 scores about 0.25 against person 0: above the reject bottom, so it weighs
        // nothing and the wait runs its whole time
        HSFEVerifyResult other = verify(jpeg(face(1, W, H)), 1000);
        assertFalse(other.pass);
        // The time reaches the full 1000 ms timeout, showing that the weak score did not end the
        // wait early.
        assertTrue(other.verifyTime + " ms", other.verifyTime >= 1000);
    }

    @Test
    public void extractsFeaturesFromEveryImageFormAndComparesThem() throws Exception {
        createBehindTheGate();
        byte[] grayA = feature(0);
        byte[] jpgA = engine.hsfeExtractFaceFeature(new HSFEImage(jpeg(face(0, W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_JPG, W, H));
        byte[] yuvB = engine.hsfeExtractFaceFeature(new HSFEImage(nv21(face(1, W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_YUV, W, H));
        File file = new File(context.getCacheDir(), "a.jpg");
        Files.write(file.toPath(), jpeg(face(0, W, H)));
        byte[] pathA = engine.hsfeExtractFaceFeature(file.getPath());
        // A blank path yields no feature.
        assertNull(engine.hsfeExtractFaceFeature(" "));

        float[] scores = engine.hsfeVerifyFaceFeature(grayA, new byte[][]{yuvB, jpgA, pathA});
        // The order of the scores follows the gallery order: B differs from A, while the JPEG and
        // file copies of A match A.
        assertTrue(scores[0] < 0.5f);
        assertTrue(scores[1] > 0.9f);
        assertTrue(scores[2] > 0.9f);
        assertNull(engine.hsfeVerifyFaceFeature(null, new byte[][]{grayA}));
    }

    @Test
    public void featureStoreKeepsAPersonsFeaturesTogether() throws Exception {
        createBehindTheGate();
        byte[] a = feature(0), b = feature(1);
        assertEquals(0, engine.hsfeAddFeatureToDb(new HsfeFeature(1, a)));
        assertEquals(0, engine.hsfeAddFeatureToDb(new HsfeFeature(2, b)));
        // A second feature for person 1 is kept alongside the first rather than replacing it, so
        // the count becomes 3.
        assertEquals(0, engine.hsfeAddFeatureToDb(new HsfeFeature(1, a.clone())));
        assertEquals(-4, engine.hsfeAddFeatureToDb(new HsfeFeature(3, null)));
        // A null feature is refused with -4 and an all-zero feature of the right length with -5;
        // neither is counted.
        assertEquals(-5, engine.hsfeAddFeatureToDb(new HsfeFeature(3, new byte[a.length])));
        assertEquals(3, engine.hsfeGetDbSize());
        int[] ids = ((FeatureStore) field(engine, "featureStore")).getPersonIds();
        // Person 1's two entries sit next to each other even though person 2 was added between
        // them.
        assertArrayEquals(new int[]{1, 1, 2}, new int[]{ids[0], ids[1], ids[2]});

        // Removing id 1 drops both of its entries, leaving one, and removing it again gives -9.
        assertEquals(0, engine.hsfeRemoveFeatureById(1));
        assertEquals(1, engine.hsfeGetDbSize());
        assertEquals(-9, engine.hsfeRemoveFeatureById(1));
        engine.hsfeClearDb();
        assertEquals(0, engine.hsfeGetDbSize());
    }

    @Test
    public void attributesFromGrayAndJpegImages() throws Exception {
        // The test calls no create first, so face attributes work without one.
        THIDFaceRect rect = drawnFace();
        FaceAttribute fromGray = new FaceAttribute(), fromJpeg = new FaceAttribute();
        assertEquals(0, engine.hsfeFaceAttributes(new HSFEImage(gray(face(0, W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, W, H), rect, fromGray));
        assertEquals(0, engine.hsfeFaceAttributes(new HSFEImage(jpeg(face(0, W, H)), HSFEImageFormat.HSFE_IMG_FORMAT_JPG, W, H), rect, fromJpeg));
        assertTrue(fromGray.age >= 10);
        // The gray and JPEG forms of the same face must give a male value within 0.05 of each
        // other.
        assertEquals(fromGray.male, fromJpeg.male, 0.05f);
        // With invalid data no longer allowed, the three bytes fail to decode and the call returns
        // -4.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertEquals(-4, engine.hsfeFaceAttributes(new HSFEImage(new byte[]{1, 2, 3}, HSFEImageFormat.HSFE_IMG_FORMAT_JPG, W, H), rect, fromJpeg));
    }
}
