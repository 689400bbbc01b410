/*
 * Checks geometry and utility code: two homography solvers against a known projective map, the
 * STLogger interceptor and its reset, FileUtils deletion of a folder tree on background threads,
 * and FPoint equality. The homography test derives its target corners from map, so both solvers
 * must reproduce KNOWN up to scale. The logger and uncaught-handler checks change process-wide
 * static state and put it back before they finish.
 */
package com.melletra.mobile.android_sdk.core.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melletra.mobile.android_sdk.core.FPoint;
import com.melletra.mobile.android_sdk.core.metrics.HomographyEstimator;
import com.melletra.mobile.android_sdk.util.FileUtils;
import com.melletra.mobile.android_sdk.util.STLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import Jama.Matrix;

@RunWith(RobolectricTestRunner.class)
public class GeometryAndUtilitiesTest {
    // x' = (2x + y + 3) / (0.001x + 1), y' = (x + 3y - 2) / (0.001x + 1)
    private static final double[][] KNOWN = {{2, 1, 3}, {1, 3, -2}, {0.001, 0, 1}};

    /**
     * Applies KNOWN in homogeneous form: w is the result of the third row, and both outputs are
     * divided by it; for (50, 20), w = 1.05, giving about (117.14, 102.86).
     */
    private static FPoint map(double x, double y) {
        double w = KNOWN[2][0] * x + KNOWN[2][1] * y + KNOWN[2][2];
        return new FPoint((float) ((KNOWN[0][0] * x + KNOWN[0][1] * y + KNOWN[0][2]) / w),
                (float) ((KNOWN[1][0] * x + KNOWN[1][1] * y + KNOWN[1][2]) / w));
    }

    @Test
    public void bothEstimatorsRecoverAKnownHomographyFromFourPoints() {
        FPoint[] source = {new FPoint(0, 0), new FPoint(100, 0), new FPoint(100, 100), new FPoint(0, 100)};
        FPoint[] target = new FPoint[4];
        for (int i = 0; i < 4; i++) {
            target[i] = map(source[i].getX(), source[i].getY());
        }
        Homography homography = new Homography();
        homography.computeHomography(source, target);
        FPoint expected = map(50, 20);
        // applyHomography returns whole pixels, which are compared against the expected point cut
        // to ints, (117, 102) here, so the solver must land in the same integer cell.
        assertArrayEquals(new int[]{(int) expected.getX(), (int) expected.getY()},
                homography.applyHomography(new float[]{50, 20}));

        Matrix estimated = new HomographyEstimator().estimateHomography(source, target);
        // A homography is fixed only up to a common factor, so the estimate is divided by its
        // bottom-right entry, which is 1 in KNOWN, before its entries are compared within 1e-3.
        Matrix scaled = estimated.times(1 / estimated.get(2, 2));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                assertEquals(KNOWN[row][column], scaled.get(row, column), 1e-3);
            }
        }
    }

    @Test
    public void theInterceptorHearsEachMessageOnceAndIsRestoredAfterwards() {
        List<String> heard = new ArrayList<>();
        // The interceptor is static and sees every STLogger call; it receives a tag, message,
        // stack and text, and here records only tag:message.
        STLogger.setInterceptor((tag, message, stack, text) -> {
            heard.add(tag + ":" + message);
            // a log inside the interceptor does not come back to it
            STLogger.wtf("inner", "again");
        });
        STLogger.wtf("outer", "first");
        STLogger.wtf("outer", "second");
        assertEquals(List.of("outer:first", "outer:second"), heard);
        // After the reset, messages no longer reach the interceptor, so the list stays at two
        // entries.
        STLogger.restoreDefaultSetting();
        STLogger.wtf("outer", "third");
        assertEquals(2, heard.size());
    }

    @Test
    public void deleteFileEmptiesAWholeFolderTree() throws Exception {
        File root = Files.createTempDirectory("tree").toFile();
        File deep = new File(root, "a/b");
        assertTrue(deep.mkdirs());
        File image = new File(deep, "image.jpg");
        File top = new File(root, "top.txt");
        Files.write(image.toPath(), new byte[]{1, 2});
        Files.write(top.toPath(), new byte[]{3});
        FileUtils.deleteFile(root.getPath());
        // the files go on threads of their own; the folders stay
        for (int i = 0; i < 200 && (image.exists() || top.exists()); i++) {
            Thread.sleep(10);
        }
        assertFalse(image.exists());
        assertFalse(top.exists());
        assertTrue(deep.isDirectory());
        // a null path is only logged
        FileUtils.deleteFile(null);

        // a plain file given as a folder leaves nothing to walk, and its thread ends quietly
        List<Throwable> failures = new ArrayList<>();
        // A failure on the delete thread would not reach the test thread, so a default handler
        // collects it; the previous handler is put back afterwards so later code is unaffected.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        FileUtils.deleteFilesThread(Files.createTempFile("plain", ".txt").toString());
        // Polls for up to about two seconds until no live thread carries the delete thread's name.
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("File Delete Thread")); i++) {
            Thread.sleep(10);
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(List.of(), failures);
    }

    @Test
    public void equalPointsAreOneKey() {
        // The int 2 widens to 2.0f, so both points hold the same coordinates, and equals and
        // hashCode must treat them as one set element.
        assertEquals(1, new HashSet<>(List.of(new FPoint(1.5f, 2), new FPoint(1.5f, 2f))).size());
    }
}
