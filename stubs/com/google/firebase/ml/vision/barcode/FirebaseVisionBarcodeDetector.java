/*
 * Stand-in for Firebase ML Kit vision (com.google.firebase:firebase-ml-vision, no longer served by any
 * registry): barcode detection only, decoded on the device with ZXing (served).
 */
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Finds the barcodes of the requested formats in a frame's luminance plane. */
public class FirebaseVisionBarcodeDetector
{
	private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<>();

	static
	{
		FORMATS.put(FirebaseVisionBarcode.FORMAT_CODE_128, BarcodeFormat.CODE_128);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_CODE_39, BarcodeFormat.CODE_39);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_CODE_93, BarcodeFormat.CODE_93);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_CODABAR, BarcodeFormat.CODABAR);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_EAN_13, BarcodeFormat.EAN_13);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_EAN_8, BarcodeFormat.EAN_8);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_ITF, BarcodeFormat.ITF);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_UPC_A, BarcodeFormat.UPC_A);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_UPC_E, BarcodeFormat.UPC_E);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_PDF417, BarcodeFormat.PDF_417);
		FORMATS.put(FirebaseVisionBarcode.FORMAT_AZTEC, BarcodeFormat.AZTEC);
	}

	private final FirebaseVisionBarcodeDetectorOptions options;

	public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options)
	{
		this.options = options;
	}

	public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image)
	{
		final FirebaseVisionImageMetadata metadata = image.getMetadata();
		final MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(getHints(options.getBarcodeFormats()));

		try
		{
			final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(), metadata.getWidth(),
					metadata.getHeight(), 0, 0, metadata.getWidth(), metadata.getHeight(), false);
			// ZXing decodes a single code, so the list holds at most one, where ML Kit returns
			// every barcode it finds; no rotation is applied to the frame either.
			final Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			final List<FirebaseVisionBarcode> lstFound = new ArrayList<>();
			lstFound.add(new FirebaseVisionBarcode(result.getText(), toFormat(result.getBarcodeFormat())));
			// The task is already complete when returned, while ML Kit's detector finishes its
			// task later, off the calling thread.
			return Tasks.forResult(lstFound);
		}
		catch (NotFoundException e)
		{
			return Tasks.forResult(Collections.<FirebaseVisionBarcode>emptyList());
		}
		catch (RuntimeException e)
		{
			return Tasks.forException(e);
		}
	}

	/** ZXing's hints for these FirebaseVisionBarcode format flags (FORMAT_ALL_FORMATS: all). */
	public static Map<DecodeHintType, Object> getHints(int nWanted)
	{
		final List<BarcodeFormat> lstFormats = new ArrayList<>();
		for (Map.Entry<Integer, BarcodeFormat> entry : FORMATS.entrySet())
			if (nWanted == FirebaseVisionBarcode.FORMAT_ALL_FORMATS || (nWanted & entry.getKey()) != 0)
				lstFormats.add(entry.getValue());
		final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, lstFormats);
		return hints;
	}

	private static int toFormat(BarcodeFormat format)
	{
		for (Map.Entry<Integer, BarcodeFormat> entry : FORMATS.entrySet())
			if (entry.getValue() == format)
				return entry.getKey();
		return FirebaseVisionBarcode.FORMAT_UNKNOWN;
	}
}
