/*
 * Supplies rows for a list of reminder recommendations, capped at two rows unless every reminder
 * is shown. Each row caches its views in a ReminderItemViews tag, and handlers read that tag back
 * to find the row's model. Tapping a row opens the reminder screen or expands the row's weekday
 * toggles. Changes from the time picker, the on/off switch or a day toggle update the model,
 * notify its listeners and persist it on a background thread through the DAO and the alarm
 * service. The adapter listens to every model it binds, so onDestroy must be called to detach it.
 */
package com.norlenia.ui.hoodle;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.android.receivers.HoodleReminderAlarmService;
import com.norlenia.logger.Logger;
import com.norlenia.model.ContactModel;
import com.norlenia.model.RecommendationModel;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.Utilities;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReminderAdapter extends BaseAdapter {

    /**
     * Row cap used by getCount when not every reminder is shown.
     */
    private final int MAX_SHOW_ITEM = 2;
    private LayoutInflater mInflater = null;
    private List<RecommendationModel> mRecommendationList = null;
    /**
     * Text colors for day toggles that are on (lit) and off (dim).
     */
    private final int mColorLit;
    private final int mColorDim;
    /**
     * Maps a toggle's position in the days layout to a Calendar weekday constant, Sunday first.
     */
    private final int[] DAY_ORDER = new int[]{
            Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
    private final Typeface mRobotoBold;
    private final Typeface mRobotoNormal;
    private Context mContext;
    /**
     * When true, every reminder is listed and tapping a row expands it in place. When false, at
     * most two rows show and a tap opens ReminderScreen.
     */
    private boolean mShowAllReminder;
    /**
     * In new-reminder mode rows have no row click handler, and their day toggles are shown
     * expanded at once.
     */
    private boolean isNewlyAddedRec = false;

    public ReminderAdapter(List<RecommendationModel> recommendationList,
                           Context context, boolean showAllReminder,
                           boolean newlyAddedRec) {

        mInflater = LayoutInflater.from(context);
        mRecommendationList = recommendationList == null ? new ArrayList<RecommendationModel>()
                : recommendationList;

        this.mContext = context;
        this.mShowAllReminder = showAllReminder;
        this.isNewlyAddedRec = newlyAddedRec;

        mRobotoBold = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        mRobotoNormal = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        mColorLit = mContext.getResources().getColor(R.color.black);
        mColorDim = mContext.getResources().getColor(R.color.country_code);
    }

    @Override
    public int getCount() {
        int count = mRecommendationList.size();
        // With 5 reminders and mShowAllReminder false this returns 2; with 1 reminder it returns
        // 1.
        return (!mShowAllReminder && (count > MAX_SHOW_ITEM)) ? MAX_SHOW_ITEM : count;
    }

    @Override
    public RecommendationModel getItem(final int index) {
        return mRecommendationList.get(index);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    protected View newStandAloneView(final ViewGroup parent) {
        View view = mInflater.inflate(R.layout.hoodle_reminder_list_item, parent, false);
        findAndCacheViews(view);
        return view;
    }

    /**
     * Rows in new-reminder mode get no row click listener; the time view and the switch are always
     * wired.
     */
    private void findAndCacheViews(final View view) {
        final ReminderItemViews views = ReminderItemViews.createFrom(view);
        if (!isNewlyAddedRec) {
            view.setOnClickListener(mActionListener);
        }
        views.mReminderTimeView.setOnClickListener(mActionListener);
        views.mReminderSwitchView.setOnCheckedChangeListener(mCheckChangedListener);
        view.setTag(views);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        if (view == null) {
            view = newStandAloneView(parent);
            view.setLongClickable(true);
        }

        final RecommendationModel rec = mRecommendationList.get(position);
        String phoneNumber = rec.getPhoneNumber();
        final long mReminderTimeOfDay = rec.getCallTime();

        final ReminderItemViews reminderItemViews = (ReminderItemViews) view.getTag();
        // Subscribes the adapter to the model, so later notifyListeners calls refresh the list.
        rec.addListener(mReminderChangeListener);
        // Checked before the tag's model is replaced, so it can detect a recycled row that now
        // shows a different reminder.
        final boolean isSameRec = reminderItemViews.mRecModel == rec;
        reminderItemViews.mRecModel = rec;
        reminderItemViews.setPhoneNumber(phoneNumber);
        reminderItemViews.mReminderTimeView.setText(Utilities
                .getFormattedTime(mReminderTimeOfDay));

        // The time view carries the row tag because launchTimePickerDialoge reads the model from
        // the clicked view's tag.
        reminderItemViews.mReminderTimeView.setTag(reminderItemViews);

        ContactModel contactModel = DetailController.getInstance().getContact(
                phoneNumber);

        String name;
        // With no known contact or a blank display name, the number is shown and a name lookup is
        // requested.
        if (contactModel == null || Utilities.isEmpty(contactModel.getDisplayName())) {
            DetailController.getInstance().requestContactName(phoneNumber);
            new ContactModel(new ContactModel.Builder().setPhonenumber(phoneNumber));
            name = phoneNumber;
        } else {
            name = contactModel.getDisplayName();
        }

        reminderItemViews.mNameView.setText(name);
        reminderItemViews.mContactName = name;
        // The tag is set before setChecked because the check listener finds the row's model
        // through the switch's tag.
        reminderItemViews.mReminderSwitchView.setTag(reminderItemViews);
        reminderItemViews.mReminderSwitchView.setChecked(rec.isEnabled());
        if (isNewlyAddedRec) {
            showViewForNewReminderItem(view);
        } else if (!isSameRec && reminderItemViews.isSecondaryViewVisible()) {
            reminderItemViews.hideSecondaryView();
        }

        return view;
    }

    private void launchTimePickerDialoge(final View view) {
        final RecommendationModel recModel = ((ReminderItemViews) view
                .getTag()).mRecModel;
        final Calendar recCalendar = Calendar.getInstance();
        recCalendar.setTimeInMillis(recModel.getCallTime());
        // Converts the stored call time to seconds of the day: 07:30 gives 7 * 3600 + 30 * 60 =
        // 27000.
        int secondofDay = recCalendar.get(Calendar.HOUR_OF_DAY) * 3600 + recCalendar.get(Calendar.MINUTE) * 60;
        String title = "Select reminder time";
        launchTimePicker(secondofDay, title, new BaseCardView.TimeSetListener() {

            @Override
            public void onTimeSet(final int timeOfDay) {
                // The new time is today's date with the chosen hour and minute; seconds and
                // milliseconds keep the current clock's values.
                final Calendar finalCalendar = Calendar.getInstance();
                finalCalendar.set(Calendar.HOUR_OF_DAY, timeOfDay / 3600);
                finalCalendar.set(Calendar.MINUTE, (timeOfDay % 3600) / 60);
                Logger.debug("Reminder adapter", "Reminder adapter : time set on reminder");
                recModel.setCallTime(finalCalendar.getTimeInMillis());
                // Notifying refreshes the list through mReminderChangeListener; the alarm update
                // that follows persists the change only if the model reports itself dirty.
                recModel.notifyListeners();
                updateSetReminderAlarm(recModel);

            }
        });

    }

    private final CompoundButton.OnCheckedChangeListener mCheckChangedListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton button, final boolean checked) {
                    // A single listener serves both the row switch and each weekday toggle, told
                    // apart by view id.
                    switch (button.getId()) {
                        case R.id.reminder_on_off_btn:
                            final Switch mReminderSwitchView = (Switch) button;
                            onReminderOnOffStateChanged(mReminderSwitchView,
                                    checked);
                            break;
                        case R.id.reminder_day_on_off_btn:
                            final ToggleButton mDaysOnOffToggleButton = (ToggleButton) button;
                            // The toggle is restyled before the model changes, so its color and
                            // typeface follow the new checked state.
                            button.forceLayout();
                            updateDayButton(mDaysOnOffToggleButton, checked);
                            onDaysOnOffStateChanged(mDaysOnOffToggleButton, checked);
                            break;
                    }
                }
            };

    private final View.OnClickListener mActionListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            switch (v.getId()) {
                case R.id.primary_action_view:
                    // In full-list mode a row tap toggles the row's expansion; otherwise it opens
                    // ReminderScreen. FLAG_ACTIVITY_NEW_TASK lets the start work from a
                    // non-Activity context.
                    if (mShowAllReminder) {
                        expandReminderItem(v);
                    } else {
                        Intent intent = new Intent(mContext, ReminderScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    break;
                case R.id.reminder_time:
                    launchTimePickerDialoge(v);
                    // Picking a time in full-list mode also opens the row's day toggles, but never
                    // collapses them.
                    if (mShowAllReminder) {
                        expandReminderItemForTime(v);
                    }
                    break;
            }

        }
    };

    private void onRecommendationChanged() {
        notifyDataSetChanged();
    }

    /**
     * Posts the refresh through the App's UI-thread runner, so notifyDataSetChanged runs on the
     * main thread whatever thread notified.
     */
    private RecommendationModel.ReminderChangeListener mReminderChangeListener = new RecommendationModel.ReminderChangeListener() {

        @Override
        public void onReminderChanged(final RecommendationModel model) {

            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    ReminderAdapter.this.onRecommendationChanged();
                }
            };
            App.getInstance().runOnUiThread(runnable);

        }
    };

    /**
     * Removes the listener only from models still in the list; getView adds it to each model it
     * binds.
     */
    public void onDestroy() {
        for (RecommendationModel model : mRecommendationList) {
            model.removeListener(mReminderChangeListener);
        }
    }

    private void updateSetReminderAlarm(final RecommendationModel recommendationModel) {
        // Persistence and alarm work run off the UI thread. Locking on the model and clearing the
        // dirty flag first means only one thread writes a given change. The old alarm is always
        // cancelled, and a new one is registered only for an enabled reminder.
        new Thread(new Runnable() {

            @Override
            public void run() {
                HoodleReminderAlarmService hoodleReminderAlarmService = new HoodleReminderAlarmService();
                RecommendationDaoImpl recommendationDao = new RecommendationDaoImpl();
                synchronized (recommendationModel) {
                    if (recommendationModel.isDirty()) {
                        recommendationModel.setDirty(false);
                        recommendationDao.edit(recommendationModel);
                        hoodleReminderAlarmService
                                .cancelNotification(recommendationModel);
                        if (recommendationModel.isEnabled()) {
                            hoodleReminderAlarmService
                                    .registerNotification(recommendationModel);
                        }

                    }
                }
            }
        }).start();

    }

    private void onReminderOnOffStateChanged(final Switch view,
                                             final boolean isChecked) {
        ReminderItemViews mItemViews = (ReminderItemViews) view.getTag();
        RecommendationModel model = mItemViews.mRecModel;
        model.setEnabled(isChecked);
        boolean[] reminderDays = model.getReminderDays();
        // Enabling a reminder that has no days selected turns on all seven days, so an enabled
        // reminder always has at least one day.
        if (isChecked && isAllDaysDesabled(reminderDays)) {
            for (int i = 0; i < reminderDays.length; i++) {
                model.setDaysOnOffValue(i, true);
            }
            updateDaysOnOffButtonValue(mItemViews);
        }
        model.notifyListeners();
        updateSetReminderAlarm(model);
    }

    private void onDaysOnOffStateChanged(final ToggleButton button,
                                         final boolean isChecked) {
        // Both tags are attached in updateDaysOnOffButtonValue; a toggle is not wired to this
        // listener before that runs.
        int position = (Integer) button
                .getTag(R.string.days_on_off_btn_index_tag_id);

        ReminderItemViews mItemViews = (ReminderItemViews) button
                .getTag(R.string.days_on_off_btn_view_tag_id);
        RecommendationModel model = mItemViews.mRecModel;
        model.setDaysOnOffValue(position, isChecked);

        // Turning a day on also turns the switch on; turning off the last remaining day turns the
        // switch off. Either change goes through the switch listener, which persists the enabled
        // state.
        if (isChecked) {
            mItemViews.mReminderSwitchView.setChecked(isChecked);
        } else {
            if (isAllDaysDesabled(model.getReminderDays())) {
                mItemViews.mReminderSwitchView.setChecked(isChecked);
            }
        }
        updateSetReminderAlarm(model);
    }

    protected void expandReminderItem(final View view) {

        final ReminderItemViews mItemViews = (ReminderItemViews) view.getTag();

        if (mItemViews.isSecondaryViewVisible()) {
            mItemViews.hideSecondaryView();
        } else {
            mItemViews.showSecondaryView();
            updateDaysOnOffButtonValue(mItemViews);
        }
    }

    protected void expandReminderItemForTime(final View view) {

        final ReminderItemViews mItemViews = (ReminderItemViews) view.getTag();

        if (!mItemViews.isSecondaryViewVisible()) {
            mItemViews.showSecondaryView();
            updateDaysOnOffButtonValue(mItemViews);
        }
    }

    protected void showViewForNewReminderItem(final View view) {
        final ReminderItemViews mItemViews = (ReminderItemViews) view.getTag();
        // Shows the day toggles directly rather than toggling them, because a new reminder's row
        // always starts expanded.
        mItemViews.mSecondaryView.setVisibility(View.VISIBLE);
        updateDaysOnOffButtonValue(mItemViews);
    }

    /**
     * Assumes the i-th child of the days layout holds the toggle for DAY_ORDER[i]. Labels and the
     * check listener are attached only on the first pass; later passes only resync the tags and
     * the checked state.
     */
    private void updateDaysOnOffButtonValue(final ReminderItemViews item) {
        boolean[] mDayStates = item.mRecModel.getReminderDays();
        LinearLayout mDaysOnOffToggleButtons = (LinearLayout) item.mSecondaryView
                .findViewById(R.id.reminder_days_on_off_layout);

        for (int i = 0; i < mDayStates.length; i++) {
            final ToggleButton button = (ToggleButton) mDaysOnOffToggleButtons
                    .getChildAt(i).findViewById(R.id.reminder_day_on_off_btn);
            button.setTag(R.string.days_on_off_btn_view_tag_id, item);
            button.setTag(R.string.days_on_off_btn_index_tag_id, i);
            updateDayButton(button, mDayStates[i]);

            if (!item.isDaysLayoutAdded) {
                setDataOnDaysOnOffButton(button, i);
            }
        }
        item.isDaysLayoutAdded = true;

    }

    /**
     * Returns true when no entry is set, including for an empty array.
     */
    private boolean isAllDaysDesabled(final boolean[] mDaysReminder) {
        boolean result = true;
        for (boolean day : mDaysReminder) {
            if (day) {
                result = false;
                break;
            }
        }
        return result;
    }

    private void setDataOnDaysOnOffButton(final ToggleButton button,
                                          final int index) {
        // getShortWeekdays and getWeekdays are indexed by Calendar weekday constants, so position
        // 0 maps to Calendar.SUNDAY and yields the default locale's short and long names for
        // Sunday.
        final int weekDay = DAY_ORDER[index];

        final DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        final String[] weekDays = dateFormatSymbols.getShortWeekdays();
        final String[] weekDaysLong = dateFormatSymbols.getWeekdays();

        button.setText(weekDays[weekDay]);
        button.setTextOn(weekDays[weekDay]);
        button.setTextOff(weekDays[weekDay]);
        button.setContentDescription(weekDaysLong[weekDay]);

        button.setOnCheckedChangeListener(mCheckChangedListener);
    }

    private void updateDayButton(final ToggleButton button,
                                 final boolean turnOn) {

        if (turnOn) {
            turnOnDayButton(button);
        } else {
            turnOffDayButton(button);
        }

    }

    /**
     * Checked days use the lit color and bold face; turnOffDayButton uses the dim color and normal
     * face.
     */
    private void turnOnDayButton(final ToggleButton button) {
        button.setChecked(true);
        button.setTextColor(mColorLit);
        button.setTypeface(mRobotoBold);
    }

    private void turnOffDayButton(final ToggleButton button) {
        button.setChecked(false);
        button.setTextColor(mColorDim);
        button.setTypeface(mRobotoNormal);
    }

    protected void launchTimePicker(int timeOfDay, String title,
                                    final BaseCardView.TimeSetListener listener) {
        // Splits seconds of the day into the dialog's hour and minute: 27000 gives 7 and 30. The
        // chosen time comes back as seconds of the day in the same form.
        int hour = timeOfDay / 3600;
        int minute = (timeOfDay % 3600) / 60;
        final TimePickerDialog dialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                listener.onTimeSet((hourOfDay * 3600) + (minute * 60));
            }
        }, hour, minute, DateFormat.is24HourFormat(mContext));
        dialog.setTitle(title);
        dialog.show();
    }


}
