/*
 * Shows a reusable message box whose buttons, labels and optional input field are set by refresh
 * according to a numeric type. It also plays a sound and vibration on a separate thread. The
 * constructor picks a watch or regular layout and wires all three buttons to onClick. refresh
 * marks the box as created on the app and onClick clears that mark. Each click stores the button's
 * numeric tag, and any typed text, on the app's XoneGlobalUI, then dismisses the dialog. Because
 * one instance can be refreshed many times, each branch both shows and hides buttons rather than
 * relying on the layout defaults.
 */
package com.pelvera.android.framework.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

public class MessageBoxDialog extends Dialog implements View.OnClickListener {

    private boolean bInput;
    private TextView vTextTitle;
    private TextView vTextMessage;
    private EditText vInput;
    private Button btPositive;
    private Button btNegative;
    private Button btCancel;

    public MessageBoxDialog(Context context) {
        // The translucent no-title theme, with setCancelable(false), means the back key does not
        // close the box; only a button click does.
        super(context,  android.R.style.Theme_Translucent_NoTitleBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        final Window window = getWindow();
        if (null == window)
            throw new NullPointerException("Cannot obtain MessageBoxDialog window!");

        // Watches fill the screen with a round or square layout. Other devices wrap the dialog to
        // its content.
        if (Utils.isWatchDevice(getContext())) {
            setContentView(Utils.isRoundScreen(getContext()) ?
                    R.layout.messagebox_layout_watch_round : R.layout.messagebox_layout_watch_square);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            setContentView(R.layout.messagebox_layout);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        window.setGravity(Gravity.CENTER);
        vTextTitle = (TextView) findViewById(R.id.messagebox_title_text);
        vTextMessage = (TextView) findViewById(R.id.messagebox_message_text);

        // Title and message views may be absent from a layout, so each use of them is
        // null-checked. The button container and all three buttons are assumed present.
        if (null != vTextTitle) {
            vTextTitle.setMaxLines(5);
            vTextTitle.setMovementMethod(new ScrollingMovementMethod()); // Allows scrolling the text
        }

        if (null != vTextMessage) {
            vTextMessage.setMaxLines(15);
            vTextMessage.setMovementMethod(new ScrollingMovementMethod()); // Allows scrolling the text
        }

        vInput = (EditText) findViewById(R.id.messagebox_input_text);

        final LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.messagebox_button_container);
        btPositive = (Button) buttonContainer.findViewById(R.id.messagebox_positive_button);
        btNegative = (Button) buttonContainer.findViewById(R.id.messagebox_negative_button);
        btCancel   = (Button) buttonContainer.findViewById(R.id.messagebox_cancel_button);

        btPositive.setOnClickListener(this);
        btNegative.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    /**
     * Refreshes the shared message-box SoundManager with the given settings, then plays the sound
     * and vibrates. Any exception is printed, so a sound failure never reaches the dialog.
     */
    private static class PlaySoundRunnable implements Runnable {

        private final SoundManagerSettings settings;

        public PlaySoundRunnable(final SoundManagerSettings settings) {
            this.settings = settings;
        }

        @Override
        public void run() {
            try {
                final SoundManager soundManager =
                        SoundManager.getMessageBoxInstance();

                soundManager.refresh(settings);
                soundManager.playSound();
                soundManager.doDefaultVibration();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Types traced through the branches below: 0 shows OK (tag 1); 1 shows OK and Cancel (1, 2); 3
     * shows Yes, No and Cancel (6, 7, 2); 4 shows Yes and No; 5 shows only Cancel. 10 is input
     * mode with OK and Cancel. Any other type hides Cancel and leaves the other two buttons as the
     * previous refresh set them.
     */
    public void refresh(int nType,
                        boolean alwaysShowInPddaComputers,
                        SoundManagerSettings settings,
                        CharSequence sTitle,
                        CharSequence sMsg) {
        xoneApp.get().setMessageBoxCreated(true);

        // Input mode depends only on nType being 10.
        bInput = alwaysShowInPddaComputers;
        bInput = nType == 10;

        if (null != vTextTitle) {
            // Resets any scrolling left from an earlier message shown in this reused dialog.
            vTextTitle.scrollTo(0, 0); // force scroll to 0,0
            vTextTitle.setText(sTitle);
        }

        if (null != vTextMessage) {
            vTextMessage.scrollTo(0, 0); // force scroll to 0,0
            vTextMessage.setText(sMsg);
        }

        if (!bInput) {
            if (null != vInput)
                vInput.setVisibility(View.GONE);

            if (nType == 5) {
                hideButton(btPositive);
                hideButton(btNegative);
            }

            if ((nType == 0) || (nType == 1)) {
                btPositive.setText(R.string.aceptar);
                btPositive.setTag("1");

                hideButton(btNegative);
                showButton(btPositive);

                if (nType == 1)
                    showButton(btCancel);
                else
                    hideButton(btCancel);
            }

            if ((nType == 3) || (nType == 4)) {
                showButtons(btPositive, btNegative);

                btPositive.setText(R.string.yes);
                btPositive.setTag("6");

                btNegative.setText(R.string.no);
                btNegative.setTag("7");
            }

            if ((nType == 1) || (nType == 5) || (nType == 3)) {
                showButton(btCancel);

                btCancel.setText(R.string.cancel);
                btCancel.setTag("2");
            } else {
                hideButton(btCancel);
            }
        } else {
            hideButton(btNegative);
            showButtons(btPositive, btCancel);

            btPositive.setText(R.string.aceptar);
            btPositive.setTag("1");

            btCancel.setText(R.string.cancel);
            btCancel.setTag("2");

            if (null != vInput)
                vInput.setVisibility(View.VISIBLE);
        }

        // Must run after all visibility changes, because it reads the final visibility of each
        // button.
        addNeededLeftMargins();

        // Launch the thread to play the sound and/or do vibration:
        new Thread(new PlaySoundRunnable(settings)).start();
    }

    /**
     * Gives each visible No or Cancel button a 16-pixel left margin, since leftMargin is in raw
     * pixels. The cast requires margin-capable layout params, which LinearLayout children have.
     */
    private void addNeededLeftMargins() {
        if (btNegative.getVisibility() == View.VISIBLE) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btNegative.getLayoutParams();
            if (lp != null) {
                lp.leftMargin = 16; // Add separation from middle button
            }
        }

        if (btCancel.getVisibility() == View.VISIBLE) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btCancel.getLayoutParams();
            if (lp != null) {
                lp.leftMargin = 16;
            }
        }
    }

    /**
     * Null-safe, and it only calls setVisibility when the state actually changes; hideButton and
     * showButton follow the same rule.
     */
    private static void showButtons(Button... buttons) {
        for (Button b : buttons) {
            if ((null != b) && (b.getVisibility() != View.VISIBLE))
                b.setVisibility(View.VISIBLE);
        }
    }

    private static void hideButton(Button button) {
        if ((null != button) && (button.getVisibility() != View.GONE))
            button.setVisibility(View.GONE);
    }

    private static void showButton(Button button) {
        if ((null != button) && (button.getVisibility() != View.VISIBLE))
            button.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        final xoneApp instance = xoneApp.get();
        final IXoneApp appData = xoneApp.getAppData();

        // Ignore clicks when there is no app data
        if (null == appData)
            return;

        try {
            final XoneGlobalUI state = (XoneGlobalUI) appData.getUserInterface();

            // Input text is stored before the button code, so it is in place when the click is
            // reported.
            if (bInput)
                state.setMessageBoxText(Utils.getValueFromView(findViewById(R.id.messagebox_input_text)));

            // A null or empty tag reports 0. A non-numeric tag, or a user interface that is not a
            // XoneGlobalUI, throws inside the try; that error is printed and no click is reported.
            if (!TextUtils.isEmpty((String) v.getTag()))
                state.setMessageBoxButtonClick(Integer.valueOf((String) v.getTag()));
            else
                state.setMessageBoxButtonClick(0);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Runs even after a caught error, so the created mark is always cleared and the box closed
        // once app data exists.
        instance.setMessageBoxCreated(false);
        MessageBoxDialog.this.dismiss();
    }
}
