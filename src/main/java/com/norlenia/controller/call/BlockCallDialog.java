/*
 * Shows a dimmed, centred overlay window, outside any activity, that asks the user to confirm
 * blocking a number. The number, a name and a phonebook flag come from a Bundle.
 * showBlockCallDialog inflates the layout, fills in the text and buttons, and adds the view
 * through WindowManager, using a window type chosen by device maker. Both buttons remove the
 * overlay before calling the listener, and the positive button also blocks the number through
 * BlockOrUnblockContactDataController. The view and window manager fields are shared between
 * showing and finishView, which clears them so the overlay is removed only once.
 */
package com.norlenia.controller.call;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.controller.BlockOrUnblockContactDataController;
import com.norlenia.logger.Logger;
import com.norlenia.utils.Utilities;

import java.util.Locale;

public class BlockCallDialog {

    private String TAG = getClass().getSimpleName();
    private String phoneNumber;
    private String displayName;
    private boolean isPhoneBookContact;

    private WindowManager.LayoutParams params;
    private WindowManager windowManager;
    private View view;
    private Context context;
    private BlockCallDialogActionListener listener;

    public BlockCallDialog(BlockCallDialogActionListener listener) {
        this.listener = listener;
    }

    /**
     * With a null bundle nothing is inflated or added, only a log line is written, so a later
     * finishView call finds view null and does nothing.
     */
    public void showBlockCallDialog(Bundle bundle) {

        context = App.getInstance().getApplicationContext();

        if (bundle != null) {
            phoneNumber = bundle.getString("phone_number");
            displayName = bundle.getString("call_count");
            isPhoneBookContact = bundle.getBoolean("is_phonebook_contact");

            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with a null parent, so the window's own LayoutParams below decide its size
            // and placement.
            view = inflater.inflate(R.layout.block_call_reason_dialog, null);

            // Must run after inflation and after the fields are read from the bundle, because it
            // reads view, phoneNumber, displayName and context.
            initializeView();

            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The window wraps its content, and FLAG_DIM_BEHIND with dimAmount 0.7 darkens
            // whatever lies behind it.
            params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, getWindowType(),
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DIM_BEHIND, PixelFormat.OPAQUE);

            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            params.x = 0;
            params.y = 0;
            params.dimAmount = 0.7f;

            windowManager.addView(view, params);
        } else {
            Logger.info("BlockCallDialogService onStartCommand bundle is NULL");
        }
    }

    /**
     * The maker name is lower-cased with a fixed locale before matching, so "Samsung" and
     * "SAMSUNG" both give TYPE_TOAST; every other maker gets TYPE_SYSTEM_ALERT.
     */
    private int getWindowType() {

        String manufacturer = Build.MANUFACTURER;
        String temp = manufacturer.toLowerCase(Locale.ENGLISH);

        if (temp.contains("samsung")) {
            Logger.debug("device is samsung::"+Build.MANUFACTURER, 2112);
            return WindowManager.LayoutParams.TYPE_TOAST;
        }

        Logger.debug("device is not samsung"+Build.MANUFACTURER, 2112);
        return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    private void initializeView() {

        TextView messageView = (TextView) view.findViewById(R.id.text_message);
        // For example, a phonebook contact "Ann" at "555" shows "Ann (555)"; a non-contact with a
        // name shows "555 (Ann)"; a non-contact with an empty name shows just "555".
        String contactName = phoneNumber;

        if (isPhoneBookContact) {
            contactName = displayName + " (" + phoneNumber + ")";
        } else if (!Utilities.isEmpty(displayName)) {
            contactName = phoneNumber + " (" + displayName + ")";
        }
        messageView.setText(context.getString(R.string.block_confirm_message, contactName));


        Button negativeButton = (Button) view.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug(TAG, "close button clicked");
                finishView();

                listener.onCancelClicked();
            }
        });
        Button positiveButton = (Button) view.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is removed first, then the block is stored, then the listener is
                // told, so the listener always runs with the dialog already gone.
                finishView();
                BlockOrUnblockContactDataController controller = new BlockOrUnblockContactDataController();
                controller.blockOrUnblockContact(null, phoneNumber, 1, null);

                listener.onDoneClicked();
            }
        });
    }

    /**
     * The null check lets this be called more than once without calling removeView on a view that
     * is already detached.
     */
    private void finishView() {

        Logger.debug(TAG,":::finishView::");
        if (view != null ) {
            Logger.debug(TAG,"view is NOT null");
            windowManager.removeView(view);
            view = null;
            windowManager = null;
        } else {
            Logger.debug(TAG,"view is  NULL");
        }
    }

    public interface BlockCallDialogActionListener {
        void onDoneClicked();

        void onCancelClicked();
    }
}
