/*
 * Checks FaceMatchUtil's static API under Robolectric. init copies the models into the external
 * sdkdata directory, and a refused init is tried again, copies included, by the next init.
 * Comparisons give 0 until a wrapper whose detector has passed the gate is written into the
 * class's static wrapper field by reflection. After that, image files of one face score above 0.9
 * and files of two faces score below 0.5.
 */
package com.GALDETOR.FaceSDK;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static com.dravelin.testsupport.Pictures.face;
import static com.dravelin.testsupport.Pictures.field;
import static com.dravelin.testsupport.Pictures.jpeg;
import static com.dravelin.testsupport.Pictures.passLicenceGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceMatchUtilTest {

    /**
     * Writes a JPEG of the given test person, 320 by 240, into the cache directory and returns the
     * file.
     */
    private File write(Context context, String name, int person) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), jpeg(face(person, 320, 240)));
        return file;
    }

    @Test
    public void comparesImageFilesOfOneFaceHigherThanOfTwo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FaceMatchUtil.init(context);
        // the refused init is tried again by the next call, which copies the models again
        File model = new File(context.getExternalFilesDir("sdkdata"), "model_a.dat");
        // The copied model is deleted so that the second init can show it copies the models again.
        assertTrue(model.delete());
        FaceMatchUtil.init(context);
        assertTrue(model.exists());
        // Init is refused, so even identical pictures compare as 0.
        assertEquals(0f, FaceMatchUtil.compareBitmaps(face(0, 320, 240), face(0, 320, 240)), 0f);

        // behind the gate: the wrapper that a successful init would keep
        FaceMatchWrapper behindTheGate = new FaceMatchWrapper(3);
        // The gate is passed on the wrapper's own detector field.
        passLicenceGate(field(behindTheGate, "detector"));
        // getDeclaredField with setAccessible reaches the field whatever its access, and set takes
        // null as its target because the field is static.
        Field wrapper = FaceMatchUtil.class.getDeclaredField("wrapper");
        wrapper.setAccessible(true);
        wrapper.set(null, behindTheGate);

        String a1 = write(context, "a1.jpg", 0).getPath();
        String a2 = write(context, "a2.jpg", 0).getPath();
        String b = write(context, "b.jpg", 1).getPath();
        // Each file is decoded and compared through the injected wrapper.
        float same = FaceMatchUtil.compareImageFiles(a1, a2);
        float different = FaceMatchUtil.compareImageFiles(a1, b);
        assertTrue(same + " vs " + different, same > 0.9f && different < 0.5f);
        // A null bitmap gives 0 without an exception.
        assertEquals(0f, FaceMatchUtil.compareBitmaps(null, face(0, 320, 240)), 0f);
    }
}
