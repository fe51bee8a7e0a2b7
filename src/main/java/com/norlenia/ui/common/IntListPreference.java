/*
 * A list preference that stores the chosen entry value in shared preferences as an int instead of
 * a string, converting at the persistence boundary in both directions. It shows its entries as a
 * themed single-choice dialog with radio rows. Tapping a row saves the value at once and closes
 * the dialog. The single button only closes it.
 */
package com.norlenia.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.norlenia.R;

/**
 * Custom preference to show a list of integer entries
 */
public class IntListPreference extends ListPreference {

    public static final String TAG = "ThemedListPreference";
    private Context context = null;

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public IntListPreference(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * persist integer value
     */
    @Override
    protected boolean persistString(String value) {
        if (value == null) {
            return false;
        } else {
            // Integer.valueOf throws NumberFormatException for a non-numeric string, so every
            // entry value must be an integer string; for example "3" is stored as int 3.
            return persistInt(Integer.valueOf(value));
        }
    }

    /**
     * Get persisted string value
     *
     * @param defaultReturnValue default return value
     * @return String value
     */
    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Checking for the key first keeps the caller's default when nothing is stored; otherwise
        // getPersistedInt(0) would report an unset preference as "0".
        if (getSharedPreferences().contains(getKey())) {
            return String.valueOf(getPersistedInt(0));
        } else {
            return defaultReturnValue;
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // Uses the context saved by the constructor, wrapped in the custom dialog style, so the
        // dialog picks up that theme.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.CustomAlertDialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper);
        builder.setTitle(null);
        // Passing this as the listener sends row taps to onClick below; findIndexOfValue gives -1
        // when the current value is not among the entry values, and then no row starts checked.
        builder.setSingleChoiceItems(new ArrayAdapter<CharSequence>(getContext(), R.layout.btn_radio, getEntries()), findIndexOfValue(getValue()), this);
        builder.setPositiveButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog dialog = builder.create();
        // With both cancel options off, back presses and outside taps leave the dialog open, so
        // only a row tap or the button closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        // A negative index or missing entry values just closes the dialog without saving.
        if (which < 0 || getEntryValues() == null) {
            alertDialog.dismiss();
            return;
        }
        String value = getEntryValues()[which].toString();
        // The change listener can veto the new value; the dialog closes either way.
        if (callChangeListener(value)) {
            setValue(value);
        }
        alertDialog.dismiss();
    }
}
