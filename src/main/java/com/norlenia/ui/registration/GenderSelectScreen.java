/*
 * Lets the user pick one of two gender tiles, records the choice on the shared User singleton and
 * saves it locally, then tries to send it to the server before opening the main screen. A single
 * click listener handles all four clickable views. The choice lives only in each tile's selected
 * flag, which onDoneClicked reads when Done is tapped. Offline, or when the server returns an
 * error, the preference "sp_app_gender_updated" is stored as true before moving on. Every exit
 * goes through launchAppMainActivity, which also finishes this activity.
 */
package com.norlenia.ui.registration;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.controller.RequestController;
import com.norlenia.controller.user.UserDataController;
import com.norlenia.model.User;
import com.norlenia.notification.NotificationFactory;
import com.norlenia.request.RequestListener;
import com.norlenia.storage.AppPreferences;
import com.norlenia.ui.BaseActivity;
import com.norlenia.ui.common.RoundedImageView;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

public class GenderSelectScreen extends BaseActivity {

	private Button doneBtn;
	private RoundedImageView maleImageView;
	private RoundedImageView femaleImageView;
	private TextView titleTextView;
	private TextView maleTextView;
	private TextView femaleTextView;
    private TextView mContinue;
    private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gender_select_layout);

		titleTextView = (TextView) findViewById(R.id.title_text);
		// The greeting is built by formatting the user's first name into a string resource.
		titleTextView.setText(getResources().getString(R.string.gender_screen_title_hi, User.getInstance().getFirstName()));
		maleImageView = (RoundedImageView) findViewById(R.id.gender_male);
		femaleImageView = (RoundedImageView) findViewById(R.id.gender_female);
		// Both tiles start with the same neutral background, so neither looks chosen until the
		// user taps one.
		maleImageView.setBackgroundColor(getResources().getColor(R.color.user_gender_bg_color));
		femaleImageView.setBackgroundColor(getResources().getColor(R.color.user_gender_bg_color));
		maleTextView = (TextView) findViewById(R.id.gender_text_male);
		femaleTextView = (TextView) findViewById(R.id.gender_text_female);
		doneBtn = (Button) findViewById(R.id.gender_done_button);

		maleImageView.setOnClickListener(mOnClickListener);
		femaleImageView.setOnClickListener(mOnClickListener);
		doneBtn.setOnClickListener(mOnClickListener);
        
        // Continue opens the main screen straight away, without saving any gender.
        mContinue = (TextView)findViewById(R.id.gender_continue);
        mContinue.setOnClickListener(mOnClickListener);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the foreground, not only on first creation, so the upgrade
        // notification is cleared each time.
        cancelNotification();
    }

    private void cancelNotification() {
		NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NotificationFactory.APP_UPGRADE_NOTIFICATION_ID);
    }
	
	/**
	 * Each colour is applied to both the tile background and its label, so a tile and its text
	 * always match.
	 */
	private void updateViewColorOnGenderClick(int maleColor, int femaleColor){
		maleImageView.setBackgroundColor(maleColor);
		maleTextView.setTextColor(maleColor);
		
		femaleImageView.setBackgroundColor(femaleColor);
		femaleTextView.setTextColor(femaleColor);
	}

	private void onDoneClicked(){

		// With neither tile selected, a toast is shown and nothing is saved or sent.
		if(!maleImageView.isSelected() && !femaleImageView.isSelected()){
            Utilities.showToastAtCenter(getString(R.string.alert_select_gender));
			return;
		}
        cancelNotification();

		User user = User.getInstance();
		// The click handler clears the other tile whenever one is selected, so if male is not
		// selected here, female must be.
		if(maleImageView.isSelected()){
			user.setGender(User.GENDER_MALE);
		}else{
			user.setGender(User.GENDER_FEMALE);
		}
		// The user is saved locally before any network step, so the choice is kept even if the
		// request fails.
		UserDataController.getInstance().saveUser(user);
		user.getUserGender();
        // The preference is written only on the offline and error paths; a successful server
        // update does not write it.
        if(Utilities.isNetworkAvailable()) {
            RequestController reqController = RequestController.getInstance();
            // Both callbacks dismiss the dialog before navigating, so it never outlives this
            // screen.
            showProgressDialog("Updating");
            reqController.updateUserGender(new RequestListener<Object>() {

                @Override
                public void onRequestComplete(Object responseObject) {
                    dismissProgressDialog();
                    launchAppMainActivity();
                }

                @Override
                public void onResponseError(Object errorCode) {
                    dismissProgressDialog();
                    AppPreferences.putBoolean("sp_app_gender_updated", true);
                    launchAppMainActivity();
                }
            });
        } else {
            AppPreferences.putBoolean("sp_app_gender_updated", true);
            launchAppMainActivity();
        }
    }

    private void dismissProgressDialog() {
        // The reference is nulled after dismissing, so the next showProgressDialog builds a fresh
        // dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void showProgressDialog(String message) {
        // Any earlier dialog is closed first, so only one is ever referenced. Nothing is shown if
        // the activity is finishing, because a dialog cannot be attached to a closing window.
        dismissProgressDialog();
        if (!isFinishing()) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(message);
            mProgressDialog.show();
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.gender_male:
					// Tapping a tile that is already selected does nothing. Selecting it deselects
					// the other tile, which gets the GENDER_NOT_SET, unselected colour.
					if(!maleImageView.isSelected()){
						maleImageView.setSelected(true);
						femaleImageView.setSelected(false);
					
						int maleBgGcolor = Utilities.getBGColorForGenderView(User.GENDER_MALE, true);
						int femaleBgGcolor = Utilities.getBGColorForGenderView(User.GENDER_NOT_SET, false);
						updateViewColorOnGenderClick(maleBgGcolor, femaleBgGcolor);
						
				}
				break;

				case R.id.gender_female:
					if(!femaleImageView.isSelected()){
						femaleImageView.setSelected(true);
						maleImageView.setSelected(false);
						
						int maleBgGcolor = Utilities.getBGColorForGenderView(User.GENDER_NOT_SET, false);
						int femaleBgGcolor = Utilities.getBGColorForGenderView(User.GENDER_FEMALE, true);
						updateViewColorOnGenderClick(maleBgGcolor, femaleBgGcolor);
				}
				break;

				case R.id.gender_done_button:
					onDoneClicked();
				break;
                
                case R.id.gender_continue:
                    onContinueClicked();
                break;
			}
		}
	};
    
    private void onContinueClicked() {
        launchAppMainActivity();
    }

    private void launchAppMainActivity() {
        Intent intent = IntentFactory.getAppMainScreenIntent(this);
        // The "upload_reqd" extra is set to true on every path here, including Continue.
        intent.putExtra("upload_reqd", true);
        startActivity(intent);
        // Finishing removes this screen, so Back from the main screen does not return to it.
        finish();
    }
}
