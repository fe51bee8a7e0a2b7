/*
 * Shows the call-blocking settings page: a switch for blocking unknown calls, a row that opens the
 * block list screen, and a row that opens a single-choice dialog for the spam threshold. Both
 * settings live in AppPreferences. The switch writes its key on every toggle, and the spam dialog
 * turns the chosen index into a stored score. onCreateView derives the displayed index from the
 * stored score, and the dialog callback updates it. Between onStart and onStop a local broadcast
 * receiver refreshes the switch from preferences when another component announces a change.
 */
package com.norlenia.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.storage.AppPreferences;
import com.norlenia.utils.IntentFactory;

public class BlockViewFragment extends Fragment implements DialogInterface.OnClickListener {

    /**
     * Local broadcast action; the receiver treats it only as a signal and rereads the preference
     * rather than reading any extras.
     */
    private static final String INTENT_ACTION_UPDATE_BLOCK_SETTING ="com.norlenia.action.update_block_unknown_setting";

    /**
     * Scores written for dialog indexes 0, 1 and 2 respectively; onCreateView maps a stored score
     * back to an index by comparing it with spam_medium only.
     */
    private float spam_high = 0.10f;
    private float spam_medium = 0.50f;
    private float spam_low = 0.90f;

    private TextView mSpamSettingTextView;
    /**
     * Index of the spam option currently shown; it is the preselected item when the dialog opens
     * and picks the label from R.array.spam_control_options.
     */
    private int mClickedDialogEntryIndex;

    private Switch  blockUnknownCalls;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.block_view_fragment, container, false);

        mSpamSettingTextView = (TextView)view.findViewById(R.id.spam_setting_text_view);

        blockUnknownCalls = (Switch) view.findViewById(R.id.block_unknown_calls_button);
        // Starts from the stored value; the listener is attached afterwards, so this initial
        // setChecked does not write back to preferences.
        blockUnknownCalls.setChecked(AppPreferences.getBoolean("sp_settings_block_unknown_calls"));
        blockUnknownCalls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.putBoolean("sp_settings_block_unknown_calls",isChecked);
            }
        });

        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.my_block_list_layout);
        layout.setClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity can be null when the fragment is detached, and starting an activity
                // from a finishing one is skipped.
                final Activity activityContext = getActivity();
                if ((activityContext != null) && (!activityContext.isFinishing())) {
                    Intent intent = IntentFactory.getBlockListScreenIntent(activityContext);
                    startActivity(intent);
                }
            }
        });

        // Example: the default 0.5f equals spam_medium and gives index 1; a stored 0.10 is below
        // it and gives 0; 0.90 gives 2, as would any other value above 0.5.
        float spamScore = AppPreferences.getFloat("sp_key_spam_score", 0.5f);
        if (spamScore == spam_medium) {
            mClickedDialogEntryIndex = 1;
        } else if (spamScore < spam_medium) {
            mClickedDialogEntryIndex = 0;
        } else {
            mClickedDialogEntryIndex = 2;
        }

        // The option array needs at least three entries, since the index can be 2.
        mSpamSettingTextView.setText(getResources().getStringArray(R.array.spam_control_options)[mClickedDialogEntryIndex]);

        RelativeLayout spamLayout = (RelativeLayout) view.findViewById(R.id.spam_control_layout);
        spamLayout.setClickable(true);
        spamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpamControlDailog();
            }
        });

        return view;
    }


    public void showSpamControlDailog() {

        // Wraps the activity in the custom dialog style; the list rows themselves use
        // R.layout.btn_radio.
        Context mContext = new ContextThemeWrapper(getActivity(), R.style.CustomAlertDialogStyle);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setTitle(null);
        // This fragment is the item listener, so a tap goes to onClick(DialogInterface, int) with
        // the tapped row's position.
        mBuilder.setSingleChoiceItems(new ArrayAdapter(getActivity(), R.layout.btn_radio, getResources().getStringArray(R.array.spam_control_options)),
                mClickedDialogEntryIndex, this);
        // The only button does nothing itself; AlertDialog dismisses after a button click, so it
        // closes the dialog without changing the setting.
        mBuilder.setPositiveButton(R.string.settings_cancel, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog mAlertDialog = mBuilder.create();
        // Back presses and outside taps cannot close it, leaving a row tap or the button as the
        // only exits.
        mAlertDialog.setCancelable(false);
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        final IntentFilter intentFilter = new IntentFilter(INTENT_ACTION_UPDATE_BLOCK_SETTING);
        // Registered here and unregistered in onStop, so updates arrive only while the fragment is
        // started.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(blockUnknownSettingChangeListener, intentFilter);
        // Catches up on any change broadcast while the fragment was stopped.
        blockUnknownCalls.setChecked(AppPreferences.getBoolean("sp_settings_block_unknown_calls"));
    }

    @Override
    public void onStop() {
        // Stop listening while not visible; onStart registers again.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(blockUnknownSettingChangeListener);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregister since the fragment is about to be destroyed.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(blockUnknownSettingChangeListener);
        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog listDialog = (AlertDialog)dialog;
        // which is the tapped row's position, matching the 0 to 2 indexes used in onCreateView.
        mClickedDialogEntryIndex = which;

        Adapter adapter = listDialog.getListView().getAdapter();

        float spamScore = AppPreferences.getFloat("sp_key_spam_score", 0.5f);

        //Save the spam score to preferences
        if (mClickedDialogEntryIndex == 1){
            spamScore = spam_medium;
            AppPreferences.putFloat("sp_key_spam_score", spamScore);
        } else if (mClickedDialogEntryIndex == 0){
            spamScore = spam_high;
            AppPreferences.putFloat("sp_key_spam_score", spamScore);
        } else {
            spamScore = spam_low;
            AppPreferences.putFloat("sp_key_spam_score", spamScore);
        }

        if(adapter!=null){
            // The label comes from the adapter rather than the resource array, so it matches
            // exactly what the row showed.
            String selectedSpamString = adapter.getItem(which).toString();
            mSpamSettingTextView.setText(selectedSpamString);
            if(listDialog != null) {
                if (listDialog.isShowing()) {
                    // Dismissal is explicit because tapping a single-choice item does not close an
                    // AlertDialog on its own.
                    listDialog.dismiss();
                }
            }
        }
    }

    /**
     * Updates the Block Unknown Setting on receipt of broadcast.
     */
    private BroadcastReceiver blockUnknownSettingChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(INTENT_ACTION_UPDATE_BLOCK_SETTING)) {
                    final Activity activity = getActivity();
                    if ((activity != null) && !activity.isFinishing()) {
                        // The update goes through the activity so setChecked runs on the main
                        // thread; the activity check skips it for a detached or closing fragment.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If the value differs, setChecked fires the switch listener,
                                // which writes the just-read value back to the same preference.
                                blockUnknownCalls.setChecked(AppPreferences.
                                        getBoolean("sp_settings_block_unknown_calls"));
                            }
                        });
                    }
                }
            }
        }
    };
}
