/*
 * Loads one folder's entries into XoneFilesAdapter on a background thread and streams them to the
 * list as they are prepared. onPreExecute empties the adapter on the UI thread. doInBackground
 * lists the folder through accept, sorts the result with PathSorter, works out each entry's icon,
 * image flag and thumbnail, and publishes it. onProgressUpdate then appends each published entry
 * to the adapter on the UI thread. A background error is returned rather than thrown and reported
 * through the adapter in onPostExecute, and cancelling stops both the listing loop and any pending
 * additions.
 */
package com.pelvera.android.browser.threads;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.adapters.XoneFilesAdapter;
import com.pelvera.android.browser.data.FileItemData;
import com.pelvera.android.browser.miscellaneous.PathSorter;
import com.pelvera.android.utils.PicturesUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Locale;

public class LoadFilesAsyncTask extends AsyncTask<Void, FileItemData, Exception> implements FilenameFilter
{
    private final XoneFilesAdapter adapter;
    private final File path;
    private final String extensions;
    private final CharSequence fileNameFilter;
    private final int maxThumbnailSize;

    public LoadFilesAsyncTask(final XoneFilesAdapter adapter,
                              final File path, final String extensions,
                              final CharSequence fileNameFilter, final int maxThumbnailSize)
    {
        this.adapter = adapter;
        this.path = path;
        this.extensions = extensions;
        this.fileNameFilter = fileNameFilter;
        this.maxThumbnailSize = maxThumbnailSize;

        // A null adapter, path or extensions string is rejected at construction; fileNameFilter
        // may be null or empty, which means no name filter.
        if (adapter == null)
        {
            throw new IllegalArgumentException("Adapter cannot be null");
        }

        if (path == null)
        {
            throw new IllegalArgumentException("Path cannot be null");
        }

        if (extensions == null)
        {
            throw new IllegalArgumentException("Extensions cannot be null");
        }
    }

    @Override
    protected void onPreExecute()
    {
        // Runs on the UI thread before listing starts, so the previous folder's rows are gone
        // before new ones arrive.
        adapter.clearAll();
    }

    @Override
    protected Exception doInBackground(final Void... voids)
    {
        try
        {
            if (path == null)
            {
                return null;
            }

            // A missing folder, or one for which listFiles yields null, leaves the list empty
            // without reporting an error.
            if (!path.exists())
            {
                return null;
            }

            // Contents in folder
            File[] contents = path.listFiles(this);

            if (contents == null)
            {
                return null;
            }

            // Sort contents
            Arrays.sort(contents, PathSorter.getInstance());

            for (File f : contents)
            {
                // Checked for each entry so that a cancelled load stops before decoding further
                // thumbnails.
                if (isCancelled())
                {
                    return null;
                }

                int icon;

                boolean isImage;

                // Only regular files get a MIME lookup; anything else, such as a folder, gets the
                // folder icon and no thumbnail.
                if (f.isFile())
                {
                    final String mimeType = getMimeType(f);
                    isImage = mimeType.contains("image");
                    icon = getIconFromMimeType(mimeType);
                }
                else
                {
                    icon = R.drawable.ic_file_browser_folder_icon;
                    isImage = false;
                }

                final boolean isDirectory = f.isDirectory();

                // The index is read from the adapter as it stands now, holding only the entries
                // onProgressUpdate has added so far.
                final int index = adapter.getIndexFromName(f.getName(), isDirectory);

                // Thumbnails are decoded here, off the UI thread, and only for entries whose MIME
                // type mentions image.
                final Drawable thumbnail = isImage ? getDrawableSafe(f) : null;

                publishProgress(new FileItemData(index, f, icon, isImage, isDirectory, thumbnail));
            }
        }
        catch (Exception e)
        {
            // Returned instead of thrown so that onPostExecute can report it on the UI thread.
            return e;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(final FileItemData... fileItemData)
    {
        try
        {
            for (final FileItemData data : fileItemData)
            {
                // Published entries may still arrive after a cancel; they are dropped instead of
                // added.
                if (isCancelled())
                {
                    return;
                }

                adapter.addNewFile(data);
            }
        }
        catch (Exception e)
        {
            adapter.handleError(e);
        }
    }


    @Override
    protected void onPostExecute(final Exception e)
    {
        if (e != null)
        {
            adapter.handleError(e);
        }
    }

    /**
     * Called by listFiles for each name in the folder. With a name filter, the name must start
     * with it ignoring case; a folder that passes is kept, and a file must also match an
     * extension. E.g. with filter "ph" and extensions "*.jpg;*.png", file "Photo.JPG" and folder
     * "Photos" are kept, while "notes.txt" is dropped.
     */
    @Override
    public boolean accept(final File f, final String fileName)
    {
        final File sel = new File(f, fileName);

        if (!TextUtils.isEmpty(fileNameFilter))
        {
            // Locale.US keeps the lowercase comparison independent of the device language.
            if (!fileName.toLowerCase(Locale.US).startsWith(fileNameFilter.toString().toLowerCase(Locale.US)))
            {
                return false;
            }

            if (sel.isDirectory())
            {
                return true;
            }

            return isValidExtension(extensions, sel);
        }

        if (sel.isDirectory())
        {
            return true;
        }

        return isValidExtension(extensions, sel);
    }

    /**
     * Asks PicturesUtils for the picture, passing maxThumbnailSize for both size limits, and wraps
     * the bitmap so the row can use it as a background.
     */
    private Drawable getDrawableSafe(final File file)
    {
        final Bitmap bitmap = PicturesUtils.getPicture(file,
                maxThumbnailSize, maxThumbnailSize, false);

        return new BitmapDrawable(bitmap);
    }

    /**
     * 0 tells FileViewHolder to show the decoded thumbnail instead of a fixed icon.
     */
    private int getIconFromMimeType(final String mimeType)
    {
        if (mimeType.contains("image"))
        {
            return 0;
        }

        if (mimeType.contains("video"))
        {
            return R.drawable.ic_file_browser_video_icon;
        }

        return R.drawable.ic_file_browser_file_icon;
    }

    /**
     * Tries the platform extension table first and falls back to a short built-in list. A failing
     * step is only printed, so the result can be "", which maps to the generic file icon.
     */
    private String getMimeType(final File file)
    {
        String mimeType = "";

        try
        {
            mimeType = getMimeTypeFromJavaApi(file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(mimeType))
        {
            try
            {
                mimeType = getMimeTypeOfKnownExtensions(file);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return mimeType;
    }


    private static String getMimeTypeFromJavaApi(final File file)
            throws MalformedURLException
    {
        if (file == null)
        {
            return "";
        }

        final MimeTypeMap typeMap = MimeTypeMap.getSingleton();

        if (typeMap == null)
        {
            return "";
        }

        // The file is turned into a URL string so MimeTypeMap can pick out its extension.
        final String type = typeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.toURL().toString()));

        if (TextUtils.isEmpty(type))
        {
            return "";
        }

        return type;
    }

    /**
     * Returns the bare words "image", "video" or "file", which still satisfy the contains checks
     * in getIconFromMimeType; a name matching neither list, or an empty name, gives "file".
     */
    private static String getMimeTypeOfKnownExtensions(final File file)
    {
        if (file == null)
        {
            return "";
        }

        String fileName = file.getName();

        if (TextUtils.isEmpty("*.jpg;*.png;*.bmp;*.gif") || TextUtils.isEmpty(fileName))
        {
            return "file";
        }

        for (final String ext : "*.jpg;*.png;*.bmp;*.gif".split(";"))
        {
            if (fileName.toLowerCase().endsWith(ext.replace("*", "").toLowerCase()))
            {
                return "image";
            }
        }

        for (final String ext : "*.3gp;*.mp4".split(";"))
        {
            if (fileName.toLowerCase().endsWith(ext.replace("*", "").toLowerCase()))
            {
                return "video";
            }
        }

        return "file";
    }

    /**
     * Anything that is not a regular file never matches. An empty list or a "*.*" entry accepts
     * every file; otherwise each pattern loses its stars and is tested as a case-insensitive
     * suffix, so "*.jpg" matches "IMG.JPG".
     */
    private static boolean isValidExtension(final String extensions, final File f)
    {
        if (!f.isFile())
        {
            return false;
        }

        if (TextUtils.isEmpty(extensions))
        {
            return true;
        }

        for (final String ext : extensions.split(";"))
        {
            if (ext.equals("*.*"))
            {
                return true;
            }

            if (f.getName().toLowerCase().endsWith(ext.replace("*", "").toLowerCase()))
            {
                return true;
            }
        }

        return false;
    }
}
