package com.gallaria.cisframework.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.gallaria.cisframework.CISApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Compress image
 */
public class CISImageCompress {
	static final String TAG = "CISImageCompress";
	/**
	 * Compress image
	 * @param	sourcePath			input image filepath
	 * @param	destinationPath		output image filepath
	 * @param	maxSize				max supported image size in KB
	 * @param	context				system context
	 * @return
	 *			Returns boolean type.
	 * 		    It fails when input parameters are not set, input image is not exist, and input image file size is smaller than max supported image size.
	 *			It also fails when the input image cannot be decoded or the output file cannot be written.
	 *			Otherwise it compresses the input image, stores the final image file to destinationPath and returns true,
	 *			at the lowest JPEG quality when even that is over max supported image size.
	 */
	public static boolean compressImage(String sourcePath, String destinationPath, int maxSize, Context context ) {
		// Check input image path
		if (sourcePath == null) {
			CISApplication.LogE(TAG, "Compression failed. inputImagePath is null!");
			return false;
		}

		// Check output image path
		if (destinationPath == null) {
			CISApplication.LogE(TAG, "Compression failed. outputImagePath is null!");
			return false;
		}

		// Check system context
		if (context == null) {
			CISApplication.LogE(TAG, "Compression failed. context is null!");
			return false;
		}
		// Log max supported image size
		CISApplication.LogD(TAG, "maxsize = " + maxSize);

		// Check input image file
		File image = new File(sourcePath);
		if (!image.exists()) {
			CISApplication.LogE(TAG, "Compression failed. File at "
						+ sourcePath + " not exist!");
			return false;
		}

		// Read image bounds only
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, options);
		int actualHeight = options.outHeight;
		int actualWidth = options.outWidth;
		// When bounds decoding cannot read the file, outWidth and outHeight are -1. The size is
		// then taken from EXIF tags, and is 0 (unknown) when a tag is absent.
		if (actualHeight == -1 || actualWidth == -1) {
			try {
				ExifInterface exif = new ExifInterface(sourcePath);
				actualWidth = exif.getAttributeInt(
						ExifInterface.TAG_IMAGE_WIDTH, 0);
				actualHeight = exif.getAttributeInt(
						ExifInterface.TAG_IMAGE_LENGTH, 0);
				options.outWidth = actualWidth;
				options.outHeight = actualHeight;
			} catch (IOException e) {
				CISApplication.LogE( TAG, e);
				return false;
			}
		}
		// How many times the file exceeds the limit. Example: a 4096 KB file with maxSize 512
		// gives 4096 / 512 = 8.
		float fileRatio = (float) image.length()/ (float)(maxSize * 1024);
		CISApplication.LogD(TAG, "Image size = " + image.length());
		CISApplication.LogD(TAG, "max size = "+ maxSize * 1024);
		CISApplication.LogD(TAG, "FileRatio = " + fileRatio);

		if (fileRatio > 2) {
			// Pixel count scales with the square of the side, so each side is divided by
			// sqrt(ratio / 2). Example: ratio 8 gives sqrt(4) = 2, so 4000x3000 targets 2000x1500.
			// Ratios from 1 to 2 keep the full size.
			float inSampleSize = (float) Math.sqrt(fileRatio / 2);
			actualHeight = (int) (actualHeight / inSampleSize);
			actualWidth = (int) (actualWidth / inSampleSize);
		}

		// A file already within maxSize is not rewritten. false here does not mean an error.
		if (fileRatio < 1) {
			CISApplication.LogE(TAG, "No compression required.");
			return false;
		}

		options.inSampleSize = calculateInSampleSize(options, actualWidth,
				actualHeight);
		CISApplication.LogD(TAG, "inSampleSize = " + options.inSampleSize);
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inTempStorage = new byte[16 * 1024];

		Bitmap scaledBitmap = null;

		try {
			scaledBitmap = BitmapFactory.decodeFile(sourcePath, options);
		} catch (OutOfMemoryError exception) {
			exception.printStackTrace();
			Log.e(TAG,
					"OutOfMemoryError occurred while extracting the Image.",
					exception);
			return false;
		}
		if (scaledBitmap == null) {
			CISApplication.LogE(TAG, "Compression failed. File at " + sourcePath + " cannot be decoded!");
			return false;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int compressQuality = 100;

		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos);

		int retryCount = 0;

		// Lower the JPEG quality until the output fits into maxSize, or keep the lowest quality's output
		while (approachTo(maxSize, baos.toByteArray().length) && compressQuality >= 0) {

			baos.reset();
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos);

				compressQuality = compressQuality - 3;

				retryCount++;
				CISApplication.LogD(TAG, retryCount + " quality baos size = "+ baos.toByteArray().length / 1024);
				CISApplication.LogD(TAG, retryCount + " quality max size = " + maxSize);
				CISApplication.LogD(TAG, retryCount + " quality compressRatio = "+ compressQuality);
		}

		CISApplication.LogD(TAG, "baos size = " + baos.toByteArray().length / 1024);

		// A failed write returns false; a failed gallery insert is only printed.
		if (!saveImageToGallery(context, baos, destinationPath)) {
			return false;
		}

		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Writes the bytes to outputPath, or returns false. It then adds a separate MediaStore entry
	 * titled with outputPath and asks the media scanner to index the file.
	 */
	private static boolean saveImageToGallery(Context context, ByteArrayOutputStream bos, String outputPath) {
		File file = new File(outputPath);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			bos.writeTo(fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		try {
			// save image into gallery
			MediaStore.Images.Media.insertImage(
					context.getContentResolver(),
					file.getAbsolutePath(),
					outputPath,
					null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Uri uri = Uri.fromFile(file);
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		return true;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: 4000x3000 with a 2000x1500 request gives round(2) and round(2), so the sample
		// size is 2.
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		final float totalPixels = width * height;

		// Anything more than 2x the requested pixels we'll sample down further
		final float totalReqPixelsCap = reqWidth * reqHeight * 2;

		// Keep raising the sample size until the decoded pixel count is at most twice the
		// requested count. Example: 12M / (2 * 2) = 3M, which is under the 6M cap, so the loop
		// does not run.
		while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
			inSampleSize++;
		}

		return inSampleSize;
	}

	/**
	 * true while the encoded size is still over maxSize KB. This keeps the quality loop going.
	 */
	private static boolean approachTo(int maxSize, long baosSize) {
		boolean ret = false;

		if (baosSize > (maxSize * 1024)) {
			ret = true;
		}

		return ret;
	}
}
