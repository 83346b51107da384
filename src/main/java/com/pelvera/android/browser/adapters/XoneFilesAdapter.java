/*
 * Holds the folder listing that a RecyclerView shows, one FileItemData per row, with rows inflated
 * from the file_browser_list_item layout and filled by FileViewHolder. A loading task empties it
 * with clearAll, then appends entries one at a time through addNewFile, which notifies the view of
 * each insert. getIndexFromName reports where a name would fall in a list that puts folders first
 * and orders each group by name. Reads and changes of the list are synchronized on the adapter,
 * and errors go to the hosting browser activity when there is one.
 */
package com.pelvera.android.browser.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.data.FileItemData;
import com.pelvera.android.browser.data.FileViewHolder;

import java.util.concurrent.CopyOnWriteArrayList;

public class XoneFilesAdapter extends RecyclerView.Adapter<FileViewHolder>
{
    private final CopyOnWriteArrayList<FileItemData> lstFiles = new CopyOnWriteArrayList<>();
    private final Context context;

    public XoneFilesAdapter(final Context context)
    {
        this.context = context;
    }

    @Override
    public FileViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        return new FileViewHolder((LinearLayout) ViewGroup.inflate(
                context, R.layout.file_browser_list_item, null));
    }

    @Override
    public synchronized void onBindViewHolder(final FileViewHolder holder, final int position)
    {
        holder.setData(lstFiles.get(position));
    }

    @Override
    public synchronized int getItemCount()
    {
        return lstFiles.size();
    }

    /**
     * Returns where a name belongs, assuming folders come before files and each group is ordered
     * by name ignoring case; an empty list gives 0, and a name after everything gives the size.
     * E.g. with folders "a" and "c" then file "b.txt": folder "b" gives 1, while file "a.txt"
     * skips both folders and gives 2.
     */
    public synchronized int getIndexFromName(final String fileName, final boolean isFolder)
    {
        if (lstFiles.size() == 0)
        {
            return 0;
        }

        int index = 0;

        if (isFolder)
        {
            for (; index < lstFiles.size(); index++)
            {
                final FileItemData current = lstFiles.get(index);

                if (!current.isFolder())
                {
                    return index;
                }

                if (fileName.compareToIgnoreCase(current.getFileName().toLowerCase()) < 0)
                {
                    return index;
                }
            }
        }
        else
        {
            // Files start after the last folder, so the folder block is skipped first.
            while (index < lstFiles.size() && lstFiles.get(index).isFolder())
            {
                index++;
            }

            for (; index < lstFiles.size(); index++)
            {
                if (fileName.compareToIgnoreCase(lstFiles.get(index).getFileName().toLowerCase()) < 0)
                {
                    return index;
                }
            }
        }

        return lstFiles.size();
    }

    public Resources getResources()
    {
        return context.getResources();
    }

    public synchronized void clearAll()
    {
        lstFiles.clear();
        notifyDataSetChanged();
    }

    public synchronized void addNewFile(final FileItemData fileItemData)
    {
        lstFiles.add(fileItemData);
        // Always appends, so the new row's position is the last index whatever index the item
        // itself carries.
        notifyItemInserted(lstFiles.size() - 1);
    }

    public void handleError(final Throwable e)
    {
        // Outside the browser activity there is no error handler to call, so the trace is only
        // printed.
        if (context instanceof XoneFileBrowser)
        {
            ((XoneFileBrowser) context).handleError(e);
        }
        else
        {
            e.printStackTrace();
        }
    }
}
