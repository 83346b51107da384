/*
 * Binds one FileItemData to a list row made of a LinearLayout holding an image and a text view,
 * and reacts to taps on that row. Both setData and onClick reach the hosting XoneFileBrowser
 * through the row's context. setData takes the thumbnail size and grid or list mode from it.
 * onClick either navigates into a tapped folder, pushing history and starting a reload, or returns
 * a tapped file to the caller as the activity result. The item last passed to setData is the one a
 * tap acts on.
 */
package com.pelvera.android.browser.data;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.activities.XoneFileBrowser;

public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private final LinearLayout vContainer;
    private final ImageView vImageView;
    private final TextView vTextView;
    private FileItemData fileItemData;

    /**
     * Fails fast if the inflated layout lacks the expected image or text view, so setData and
     * onClick can use both without null checks.
     */
    public FileViewHolder(final LinearLayout itemLayout)
    {
        super(itemLayout);

        if (itemLayout == null)
        {
            throw new NullPointerException("Container cannot be null");
        }

        vContainer = itemLayout;
        vImageView = vContainer.findViewById(R.id.file_browser_list_item_image);
        vTextView = vContainer.findViewById(R.id.file_browser_list_item_text);

        if (vImageView == null)
        {
            throw new NullPointerException("Cannot find image view in list item");
        }

        if (vTextView == null)
        {
            throw new NullPointerException("Cannot find text view in list item");
        }

        itemView.setOnClickListener(this);
    }

    public void setData(final FileItemData fileItemData)
    {
        final XoneFileBrowser browser = getActivity();

        if (browser == null)
        {
            return;
        }

        this.fileItemData = fileItemData;

        vTextView.setText(fileItemData.getFileName());
        LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) vImageView.getLayoutParams();
        LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) vTextView.getLayoutParams();

        // Rows are inflated without a parent, so the image may have no layout params yet; either
        // way it ends up a square of the browser's thumbnail size.
        if (imageLayoutParams == null)
        {
            imageLayoutParams = new LinearLayout.LayoutParams(browser.getThumbnailSize(), browser.getThumbnailSize());
        }
        else
        {
            imageLayoutParams.width = browser.getThumbnailSize();
            imageLayoutParams.height = browser.getThumbnailSize();
        }

        vImageView.setLayoutParams(imageLayoutParams);

        // Grid mode stacks the image above the text at natural width; list mode puts them side by
        // side, and weight 1 lets the text take the rest of the row.
        if (browser.isInGridMode())
        {
            vContainer.setOrientation(LinearLayout.VERTICAL);
            textLayoutParams.weight = 0;
        }
        else
        {
            vContainer.setOrientation(LinearLayout.HORIZONTAL);
            textLayoutParams.weight = 1.0f;
        }

        vTextView.setLayoutParams(textLayoutParams);

        // Icon 0 marks an image entry: its decoded thumbnail is shown, or the generic file icon
        // when there is none.
        if (fileItemData.getIcon() == 0)
        {
            final Drawable background = fileItemData.getThumbnail();

            if (background != null)
            {
                vImageView.setBackgroundDrawable(background);
            }
            else
            {
                vImageView.setBackgroundResource(R.drawable.ic_file_browser_file_icon);
            }
        }
        else
        {
            vImageView.setBackgroundResource(fileItemData.getIcon());
        }
    }

    private XoneFileBrowser getActivity()
    {
        if (itemView == null)
        {
            return null;
        }

        // The adapter inflates rows with its own context, which is expected to be the browser
        // activity.
        return (XoneFileBrowser) itemView.getContext();
    }

    @Override
    public void onClick(final View view)
    {
        final XoneFileBrowser browser = getActivity();

        if (browser == null)
        {
            return;
        }

        try
        {
            if (fileItemData == null)
            {
                return;
            }

            if (fileItemData.isFolder())
            {
                final int flags = browser.getFlags();

                // Folders are not browsable when flag 1 is set unless flag 2 is set too
                if (((flags & 1) > 0) &&
                        ((flags & 2) == 0))
                {
                    // With flags 1 a folder tap stops here; with 0 or 3 the folder opens.
                    return;
                }

                // On the first navigation the starting folder is pushed before the opened one, so
                // history holds both.
                if (browser.isStackEmpty())
                {
                    browser.addToHistoryStack(browser.getCurrentPath());
                }

                browser.setCurrentPath(fileItemData.getFile());
                browser.addToHistoryStack(fileItemData.getFile());
                browser.runNewLoadFilesTask();
            }
            else
            {
                // A tapped file ends the browser and hands its file URI back with RESULT_OK.
                Intent returnIntent = new Intent();
                returnIntent.setData(Uri.fromFile(fileItemData.getFile()));
                browser.setResult(Activity.RESULT_OK, returnIntent);
                browser.finish();
            }
        }
        catch (Exception e)
        {
            // Any failure while navigating or returning a result goes to the browser's error
            // handling instead of escaping the click.
            browser.handleError(e);
        }
    }
}
