/*
 * Runs the library the way an app would: it creates the engine with the application context and
 * registers a detection callback. It then feeds one 320x240 gray frame of a drawn face, waits for
 * that callback and destroys the engine. The create code is only printed, and the example carries
 * on when it is -10, because detection still reports faces without a licence.
 */
package com.dravelin.example;

import android.content.Context;

import com.GALDETOR.FaceSDK.THIDFaceRect;
import com.dravelin.face.match.engine.model.HSFEFrame;
import com.dravelin.face.match.engine.model.HSFEImageFormat;
import com.dravelin.face.match.engine.model.HSFEVerifyResult;
import com.dravelin.face.match.engine.verify.HSFaceEngine;
import com.dravelin.face.match.engine.verify.HSProcessFaceCallBack;
import com.dravelin.testsupport.Pictures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The README's example: a caller of the library. The host's part is a Robolectric context and one
 * drawn camera frame; the rest is what an app does.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineExample {

    @Test
    public void detectFacesInACameraFrame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] frame = Pictures.gray(Pictures.face(0, 320, 240));

        HSFaceEngine engine = new HSFaceEngine();
        int created = engine.hsfeCreate(context);
        System.out.println("hsfeCreate: " + created + (created == -10 ? " (licence refused)" : ""));

        // The callback sets this flag and the test thread polls it, so it needs to be safe to read
        // across threads.
        AtomicBoolean reported = new AtomicBoolean();
        engine.hsfeSetProcessFaceCallBack(new HSProcessFaceCallBack() {
            @Override
            public void onDetectResult(THIDFaceRect[] faceRects, int faceNum) {
                System.out.println("onDetectResult: " + faceNum + " face(s)");
                // The loop is bounded by faceNum, not by faceRects.length, so it trusts the count
                // the engine passes.
                for (int i = 0; i < faceNum; i++) {
                    System.out.println("  " + faceRects[i]);
                }
                reported.set(true);
            }

            @Override
            public void onVerifyResult(HSFEVerifyResult result) {
            }
        });
        // The size given must match the drawn frame, 320x240 with one byte a pixel for the gray
        // format.
        engine.hsfeInputFrame(new HSFEFrame(1, 1, frame, HSFEImageFormat.HSFE_IMG_FORMAT_GRAY, 320, 240));

        // The result of await is ignored, so the example still ends if no detection arrives within
        // 5 s.
        Pictures.await(reported::get); // the host runs the main looper
        // Destroy comes after the wait so the detection is delivered before the engine is torn
        // down.
        engine.hsfeDestory();
    }
}
