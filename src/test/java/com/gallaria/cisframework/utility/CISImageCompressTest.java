/*
 * Exercises CISImageCompress.compressImage. The assertions treat its third argument as a size
 * limit in KB, and its boolean result as whether a compressed file was written. One test shrinks a
 * large noisy JPEG below 100 KB. Another covers inputs the method must refuse. The third shows
 * that when no setting fits, the lowest-quality output is still written and reported as success.
 * All images are generated during the test into the app's cache directory.
 */
package com.gallaria.cisframework.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallaria.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Native graphics make Bitmap encoding and decoding produce real image bytes, which the size
 * assertions depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CISImageCompressTest extends AppTest {

    /** A noisy JPEG, so that it stays large. */
    private static File jpeg(String name, int side) throws Exception {
        int[] pixels = new int[side * side];
        // A fixed seed keeps the generated file, and so its size, the same on every run.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        Bitmap bitmap = Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    @Test
    public void compressesALargeJpegUnderTheLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = jpeg("big.jpg", 1000);
        File destination = new File(app.getCacheDir(), "small.jpg");
        System.out.println("source " + source.length() / 1024 + " KB");
        // Guards the premise: a source already under the limit would be refused, as the next test
        // shows.
        assertTrue(source.length() > 400 * 1024);
        assertTrue(CISImageCompress.compressImage(source.getPath(), destination.getPath(), 100, app));
        System.out.println("destination " + destination.length() / 1024 + " KB");
        assertTrue(destination.length() <= 100 * 1024);
        Bitmap result = BitmapFactory.decodeFile(destination.getPath());
        System.out.println("destination " + result.getWidth() + "x" + result.getHeight());
        // Fitting into 100 KB required scaling down, and the square shape is kept, so width and
        // height stay equal.
        assertTrue(result.getWidth() < 1000);
        assertEquals(result.getWidth(), result.getHeight());
    }

    @Test
    public void refusesWhatNeedsNoOrCannotBeCompressed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File small = jpeg("small.jpg", 50);
        File destination = new File(app.getCacheDir(), "out.jpg");
        // A 50-pixel JPEG is already under the limit, so the call refuses and writes nothing.
        assertFalse(CISImageCompress.compressImage(small.getPath(), destination.getPath(), 100, app));
        assertFalse(destination.exists());
        assertFalse(CISImageCompress.compressImage(null, destination.getPath(), 100, app));
        assertFalse(CISImageCompress.compressImage(small.getPath(), null, 100, app));
        assertFalse(CISImageCompress.compressImage(small.getPath(), destination.getPath(), 100, null));
        assertFalse(CISImageCompress.compressImage(new File(app.getCacheDir(), "none.jpg").getPath(), destination.getPath(), 100, app));
        File notAnImage = new File(app.getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            // 300 KB of bytes that are not an image: above the limit but not decodable, so this
            // refusal comes from decoding rather than from size.
            out.write(new byte[300 * 1024]);
        }
        assertFalse(CISImageCompress.compressImage(notAnImage.getPath(), destination.getPath(), 100, app));
        File big = jpeg("big.jpg", 1000);
        File noFolder = new File(app.getCacheDir(), "missing/out.jpg");
        // A valid large source still fails when the destination folder does not exist.
        assertFalse(CISImageCompress.compressImage(big.getPath(), noFolder.getPath(), 100, app));
    }

    @Test
    public void keepsTheLowestQualityWhenNothingFits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap plain = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
        plain.eraseColor(0xFF3366CC);
        File source = new File(app.getCacheDir(), "plain.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            plain.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The limit is two thirds of the source size in KB, truncated by integer division. For
        // example, a 30720-byte PNG gives 30720 * 2 / 3 = 20480 bytes, which is 20 KB.
        int maxSize = (int) (source.length() * 2 / 3 / 1024);
        System.out.println("source " + source.length() / 1024 + " KB, maxSize " + maxSize);
        File destination = new File(app.getCacheDir(), "plain.jpg");
        assertTrue(CISImageCompress.compressImage(source.getPath(), destination.getPath(), maxSize, app));
        System.out.println("destination " + destination.length() / 1024 + " KB");
        // The output misses the limit, yet the call still reports success and keeps the
        // lowest-quality attempt.
        assertTrue(destination.length() > maxSize * 1024);
        // The width stays at 2000, so on this path the image is not scaled down.
        assertEquals(2000, BitmapFactory.decodeFile(destination.getPath()).getWidth());
    }
}
