/*
 * Checks that UtilsLog.writeLog writes nothing while only isTest is set, and that it appends one
 * line per call to the day's file once isLog is also on. Both flags are static, so tearDown turns
 * them off after each test.
 */
package com.GALDETOR.FaceSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsLogTest {

    @After
    public void tearDown() {
        UtilsLog.isTest = false;
        UtilsLog.isLog = false;
    }

    private File todaysFile() {
        Calendar calendar = Calendar.getInstance();
        // The file is named from the month, plus 1 because Calendar.MONTH counts from 0, then the
        // day, inside getTxtFile().
        return new File(UtilsLog.getTxtFile(),
                (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日.txt");
    }

    @Test
    public void writeLogAppendsToTheDaysFileOnlyWhenLoggingIsOn() throws Exception {
        File file = todaysFile();
        // Deleting the file first makes the line count reflect only this test's writes.
        file.delete();

        UtilsLog.isTest = true;
        UtilsLog.writeLog("first");
        // With only isTest set, writeLog creates no file.
        assertFalse(file.exists());

        UtilsLog.isLog = true;
        UtilsLog.writeLog("first");
        UtilsLog.writeLog("second");
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(2, lines.size());
        // Each line starts with its message followed by "====".
        assertTrue(lines.get(0).startsWith("first===="));
        assertTrue(lines.get(1).startsWith("second===="));
    }
}
