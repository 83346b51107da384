/*
 * Stand-in for Firebase ML Kit's on-device text recognizer (com.google.firebase:firebase-ml-vision, no longer
 * served by any registry): hands the image on to Tesseract (tess-two's TessBaseAPI), with the English data of the
 * app's tessdata folder (copied from the app's assets on first use), and gives its words grouped in blocks and
 * lines with their boxes.
 */
package com.google.firebase.ml.vision.text;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.googlecode.tesseract.android.TessBaseAPI.PageIteratorLevel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseVisionTextRecognizer implements Closeable
{
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public Task<FirebaseVisionText> processImage(final FirebaseVisionImage image)
	{
		return Tasks.call(executor, () -> recognize(image));
	}

	private static FirebaseVisionText recognize(FirebaseVisionImage image) throws FirebaseMLException
	{
		TessBaseAPI api;
		try
		{
			api = new TessBaseAPI();
		}
		catch (Throwable e)
		{
			throw new FirebaseMLException("Text recognition engine not available: " + e, FirebaseMLException.INTERNAL);
		}
		try
		{
			// init takes the parent of the tessdata folder
			Application app = ActivityThread.currentApplication();
			String sDataPath = app.getApplicationInfo().dataDir;
			copyLanguageData(app, new File(sDataPath, "tessdata"));
			if (!api.init(sDataPath, "eng"))
				throw new FirebaseMLException("No text recognition data in " + sDataPath + "/tessdata", FirebaseMLException.INTERNAL);
			api.setImage(image.getBitmap());
			// runs the recognition that the iterator then walks
			api.getUTF8Text();
			List<FirebaseVisionText.TextBlock> lstBlocks = new ArrayList<>();
			List<FirebaseVisionText.Line> lstLines = null;
			List<FirebaseVisionText.Element> lstElements = null;
			ResultIterator iterator = api.getResultIterator();
			iterator.begin();
			do
			{
				String sWord = iterator.getUTF8Text(PageIteratorLevel.RIL_WORD);
				if (sWord == null)
					break;
				if (lstLines == null || iterator.isAtBeginningOf(PageIteratorLevel.RIL_BLOCK))
				{
					lstLines = new ArrayList<>();
					lstBlocks.add(new FirebaseVisionText.TextBlock(lstLines));
				}
				if (lstElements == null || iterator.isAtBeginningOf(PageIteratorLevel.RIL_TEXTLINE))
				{
					lstElements = new ArrayList<>();
					lstLines.add(new FirebaseVisionText.Line(lstElements));
				}
				Rect box = iterator.getBoundingRect(PageIteratorLevel.RIL_WORD);
				lstElements.add(new FirebaseVisionText.Element(sWord, box));
			}
			while (iterator.next(PageIteratorLevel.RIL_WORD));
			iterator.delete();
			return new FirebaseVisionText(lstBlocks);
		}
		finally
		{
			api.end();
		}
	}

	/** The English data comes from the app's assets (tessdata/), where the program's Tesseract wrapper takes it. */
	private static void copyLanguageData(Context context, File dir) throws FirebaseMLException
	{
		File data = new File(dir, "eng.traineddata");
		if (data.isFile())
			return;
		dir.mkdirs();
		try (InputStream in = context.getAssets().open("tessdata/eng.traineddata"))
		{
			File part = new File(dir, "eng.traineddata.part");
			Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(part.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new FirebaseMLException("No text recognition data in the app's assets: " + e, FirebaseMLException.INTERNAL);
		}
	}

	public void close() throws IOException
	{
		executor.shutdown();
	}
}
