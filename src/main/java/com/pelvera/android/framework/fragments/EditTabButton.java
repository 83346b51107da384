/*
 * A button used as a tab for an edit group. init sets its caption, tags it with the group id and,
 * when an icon path is given, loads a 24 dp image and places it on the left or right side. The
 * constructors only pass through to AppCompatButton.
 */
package com.pelvera.android.framework.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.io.IOException;

import xone.utils.StringUtils;

public class EditTabButton extends AppCompatButton {

    public EditTabButton(Context context) {
        super(context);
    }

    public EditTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(String groupId, String text, String icon, String iconGravity) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setAllCaps(false);
        }

        if (null == text)
            text = "";
        // Removes every '&', so "&Data" is shown as "Data"; null text is treated as empty first.
        text = text.replace("&", "");
        if (!TextUtils.isEmpty(text))
            setText(text);
        else
            setText(null);
        setTag(groupId);

        if (!StringUtils.IsEmptyString(icon)) {
            xoneApp app = xoneApp.get();
            // The icon is 24 dp, converted to pixels for this screen's density.
            final int nIconSizePx = (int) Utils.toPixels(getContext(), 24f);
            Drawable drawable = app.loadExternalFixedDrawableFile(getContext(), Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), icon), 0, nIconSizePx, 0);
            if (null != drawable) {
                // The bounds must be set because setCompoundDrawables draws with the drawable's
                // own bounds.
                drawable.setBounds(0, 0, nIconSizePx, nIconSizePx);
                // Only "right" puts the icon after the text; null or any other value puts it
                // before.
                if (TextUtils.equals(iconGravity, "right"))
                    setCompoundDrawables(null, null, drawable, null);
                else
                    setCompoundDrawables(drawable, null, null, null);
            }
        }
    }
}
