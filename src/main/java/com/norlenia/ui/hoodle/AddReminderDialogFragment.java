/*
 * Builds one new custom, enabled reminder for the given phone number, stamped with the current
 * time, and shows it in a one-row list through ReminderAdapter. Pressing Done, or pressing Back,
 * hands that same model object to the listener. The number, name and phone-book flag arrive
 * through the arguments bundle set in newInstance.
 */
package com.norlenia.ui.hoodle;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.logger.Logger;
import com.norlenia.model.RecommendationModel;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;

public class AddReminderDialogFragment extends DialogFragment {

    private String mPhoneNumber;
    private String mDisplayName;
    private boolean mIsPhoneBookContact;
    private ReminderAdapter mRecAdapter = null;
    private ReminderScreen.AddCustomReminderListener mListener = null;

    /**
     * The name is left out of the bundle when it is empty, so onCreate then reads null for it.
     */
    public static AddReminderDialogFragment newInstance(String phoneNumber, String displayName, boolean isPhoneBookContact) {
        AddReminderDialogFragment dialog = new AddReminderDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("number", phoneNumber);
        if (!Utilities.isEmpty(displayName)) {
            bundle.putString("name", displayName);
        }
        bundle.putBoolean("isPhoneBookContact", isPhoneBookContact);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhoneNumber = getArguments().getString("number");
        mDisplayName = getArguments().getString("name");
        mIsPhoneBookContact = getArguments().getBoolean("isPhoneBookContact");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.CustomAlertDialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);

        // A phone-book contact is shown as "name (number)". Any other number is shown as "number
        // (name)" when a name exists, or as the bare number.
        String titleNumber = "";
        if (mIsPhoneBookContact) {
            titleNumber = mDisplayName + " (" + mPhoneNumber + ")";
        } else {
            if (!Utilities.isEmpty(mDisplayName)) {
                titleNumber = mPhoneNumber + " (" + mDisplayName + ")";
            } else {
                titleNumber = mPhoneNumber;
            }
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.reminders_fragment, null);
        // Created once and captured by both the Done handler and the Back handler, so both deliver
        // the same instance.
        final RecommendationModel recModel = updateDialogView(view);
        builder.setView(view);

        builder.setTitle(getString(R.string.add_custom_reminder_title, titleNumber));

        builder.setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Logger.debug("Reminder added" + mPhoneNumber, 2112);
                // mRecAdapter is non-null once updateDialogView has run. The adapter's onDestroy
                // is called before the model goes to the listener, and mListener must already be
                // set through setListener.
                if (mRecAdapter != null) {
                    mRecAdapter.onDestroy();
                    mListener.onReminderAdded(recModel);
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed on both key down and key up, so it never cancels the dialog by
                // default. Only ACTION_DOWN delivers the model and dismisses, so one press adds
                // the reminder once.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    int action = event.getAction();
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (recModel != null && mRecAdapter != null) {
                            mRecAdapter.onDestroy();
                            mListener.onReminderAdded(recModel);
                            getDialog().dismiss();
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Hides the empty view because the list always holds exactly one row. It assigns mRecAdapter,
     * which the Done and Back handlers check.
     */
    private RecommendationModel updateDialogView(View view) {
        RecommendationModel recModel = new RecommendationModel(mPhoneNumber);
        recModel.setCallTime(System.currentTimeMillis());
        recModel.setCustom(true);
        recModel.setEnabled(true);
        TextView empty_view = (TextView) view.findViewById(android.R.id.empty);
        empty_view.setVisibility(View.GONE);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        ArrayList<RecommendationModel> list = new ArrayList<RecommendationModel>();
        list.add(recModel);
        mRecAdapter = new ReminderAdapter(list, getActivity(), false, true);
        listView.setAdapter(mRecAdapter);
        return recModel;
    }

    public void setListener(ReminderScreen.AddCustomReminderListener listener) {
        mListener = listener;
    }
}
