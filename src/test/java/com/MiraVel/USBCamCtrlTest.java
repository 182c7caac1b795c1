/*
 * Drives USBCamCtrl's static camera API under Robolectric, with a JPEG file in the cache directory
 * opened as the device. getFrame follows the file's current contents and gives null for non-JPEG
 * data, a stopped camera or a paused one. The frame thread passes frames to the static
 * frameCallback until the camera stops. The pure helpers are checked on tiny byte arrays. tearDown
 * stops the camera and clears the callback, because both are static state shared across tests.
 */
package com.MiraVel;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static com.dravelin.testsupport.Pictures.face;
import static com.dravelin.testsupport.Pictures.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class USBCamCtrlTest {
    private Context context;
    private File device;
    private byte[] pictureA, pictureB;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        device = new File(context.getCacheDir(), "video0");
        pictureA = jpeg(face(0, 64, 48));
        pictureB = jpeg(face(1, 64, 48));
        Files.write(device.toPath(), pictureA);
    }

    @After
    public void tearDown() {
        USBCamCtrl.stopCamera();
        USBCamCtrl.frameCallback = null;
    }

    /** The device name that leads from /dev/ to the test's file. */
    private String deviceName(File file) {
        // For an absolute path /a/video0 the name is ../a/video0, and /dev/../a/video0 resolves
        // back to /a/video0.
        return ".." + file.getAbsolutePath();
    }

    private static byte[] head(byte[] frame, int length) {
        // Only the first length bytes are compared, so bytes after the picture in a frame don't
        // affect the checks.
        return Arrays.copyOf(frame, length);
    }

    @Test
    public void getFrameReturnsTheCamerasCurrentJpeg() throws Exception {
        // The camera opens with 640 by 480 requested, although the picture in the file is 64 by
        // 48.
        assertTrue(USBCamCtrl.startCamera(context, deviceName(device), 640, 480));
        byte[] frame = USBCamCtrl.getFrame();
        // A frame starts with the JPEG start-of-image bytes 0xff 0xd8, and & 255 reads each signed
        // byte as 0 to 255.
        assertEquals(0xff, frame[0] & 255);
        assertEquals(0xd8, frame[1] & 255);
        assertArrayEquals(pictureA, head(frame, pictureA.length));

        // Rewriting the file changes the next frame.
        Files.write(device.toPath(), pictureB);
        assertArrayEquals(pictureB, head(USBCamCtrl.getFrame(), pictureB.length));

        Files.write(device.toPath(), "not a picture, just text".getBytes());
        assertNull(USBCamCtrl.getFrame());

        USBCamCtrl.stopCamera();
        assertNull(USBCamCtrl.getFrame());
        // A device file that doesn't exist makes startCamera return false.
        assertFalse(USBCamCtrl.startCamera(context, deviceName(new File(device.getParent(), "missing")), 640, 480));
    }

    @Test
    public void frameThreadDeliversFramesUntilStopped() throws Exception {
        AtomicInteger frames = new AtomicInteger();
        // Counts only frames that begin with the JPEG start bytes, and AtomicInteger makes the
        // count visible across the frame thread.
        USBCamCtrl.frameCallback = data -> {
            if ((data[0] & 255) == 0xff && (data[1] & 255) == 0xd8) {
                frames.incrementAndGet();
            }
        };
        assertTrue(USBCamCtrl.startCamera(context, deviceName(device), 640, 480));
        USBCamCtrl.startFrameThread();
        // Polls every 20 ms for up to 5 seconds until three frames have arrived.
        long end = System.currentTimeMillis() + 5000;
        while (frames.get() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(frames.get() >= 3);
        USBCamCtrl.stopCamera();
        // After the camera stops, the count is read once 100 ms have passed and must still be the
        // same 200 ms later.
        Thread.sleep(100);
        int stoppedAt = frames.get();
        Thread.sleep(200);
        assertEquals(stoppedAt, frames.get());
    }

    @Test
    public void pausedCameraGivesNoFrameUntilResumed() {
        assertTrue(USBCamCtrl.startCamera(context, deviceName(device), 640, 480));
        USBCamCtrl.pauseCamera();
        // While paused, UVCGetFrame returns 0 and getFrame gives null.
        assertEquals(0, USBCamCtrl.UVCGetFrame(new byte[500000], "video0"));
        assertNull(USBCamCtrl.getFrame());
        USBCamCtrl.resumeCamera();
        assertNotNull(USBCamCtrl.getFrame());
        // UVCCmd with the device path returns 0, and frames keep coming afterwards.
        assertEquals(0, USBCamCtrl.UVCCmd("-d /dev/" + deviceName(device) + " -r 320x240 -f 30 -n"));
        assertNotNull(USBCamCtrl.getFrame());
    }

    @Test
    public void flipBmpTurnsBgrRowsUpsideDownAndReadBigEndianInt() {
        byte[] bgr = {1, 2, 3, 4, 5, 6};
        // One pixel wide and two rows of three BGR bytes, so flipping swaps the two rows.
        USBCamCtrl.flipBmp(bgr, 1, 2);
        assertArrayEquals(new byte[]{4, 5, 6, 1, 2, 3}, bgr);
        // The four bytes from offset 1 are 0,0,1,2, which read as 0x00000102 = 258.
        assertEquals(258, USBCamCtrl.readBigEndianInt(new byte[]{9, 0, 0, 1, 2}, 1));
    }

    @Test
    public void imageCallsGiveTheExpectedPixels() throws Exception {
        // RGB565 little-endian: red, green, blue, white
        byte[] gray = new byte[4];
        // Red, green, blue and white in little-endian RGB565 give the same gray values as the
        // wrapper's bitmap conversion: 76, 149, 28 and 255.
        assertEquals(0, USBCamCtrl.RGB565toGray(gray, new byte[]{0, (byte) 0xf8, (byte) 0xe0, 7, 0x1f, 0, -1, -1}, 2, 2));
        assertArrayEquals(new byte[]{76, (byte) 149, 28, (byte) 255}, gray);

        // NV21 2x2: Y 100, V 128+100, U 128 -> more red than blue
        byte[] bgr = new byte[12];
        // With Y at 100 and U at 128, the blue byte in bgr[0] stays 100, while V at 228 pushes red
        // above 200 and green below 50.
        assertEquals(0, USBCamCtrl.UVCYuvtoRgb(2, 2, new byte[]{100, 100, 100, 100, (byte) 228, (byte) 128}, bgr));
        assertEquals(100, bgr[0] & 255);
        assertTrue((bgr[2] & 255) > 200 && (bgr[1] & 255) < 50);

        // 4x2 NV21 frames: Y plane then one row of V,U pairs
        byte[] flip = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21};
        // The flip swaps the two luma rows and leaves the single chroma row as it was.
        assertEquals(0, USBCamCtrl.UVCYuvFlip(4, 2, flip));
        assertArrayEquals(new byte[]{5, 6, 7, 8, 1, 2, 3, 4, 10, 11, 20, 21}, flip);
        byte[] mirror = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21};
        // The mirror reverses each luma row and swaps the V,U pairs as units, so 10,11 and 20,21
        // trade places.
        assertEquals(0, USBCamCtrl.UVCYuvSPMirror(4, 2, mirror, 4, 12));
        assertArrayEquals(new byte[]{4, 3, 2, 1, 8, 7, 6, 5, 20, 21, 10, 11}, mirror);
        byte[] turn = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21};
        // Rotation90 gives the same bytes as the wrapper's 90-degree rotation.
        assertEquals(0, USBCamCtrl.Rotation90(turn, 4, 2));
        assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4, 10, 11, 20, 21}, turn);
        byte[] plane = {1, 2, 3, 4, 5, 6};
        // The 3 by 2 plane becomes 2 by 3, with columns read right to left and each top to bottom:
        // 3,6 then 2,5 then 1,4.
        assertEquals(0, USBCamCtrl.Rotation(plane, 3, 2, 270, 1));
        assertArrayEquals(new byte[]{3, 6, 2, 5, 1, 4}, plane);

        File out = new File(context.getCacheDir(), "corrected.jpg");
        // Correction fails before ImageDistortionInit. After init the output file matches the
        // input bytes, a missing input fails, and DeInit returns 0.
        assertTrue(USBCamCtrl.ImageDistortionCorrection(device.getPath(), out.getPath()) < 0);
        assertEquals(0, USBCamCtrl.ImageDistortionInit(640, 480));
        assertEquals(0, USBCamCtrl.ImageDistortionCorrection(device.getPath(), out.getPath()));
        assertArrayEquals(pictureA, Files.readAllBytes(out.toPath()));
        assertTrue(USBCamCtrl.ImageDistortionCorrection(device.getPath() + ".none", out.getPath()) < 0);
        assertEquals(0, USBCamCtrl.ImageDistortionDeInit());
    }
}
