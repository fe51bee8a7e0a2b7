/*
 * Binds one call-log row: its date, a duration or status text, and an icon for the call type, all
 * taken from a CallHistoryModel that CallsHistoryAdapter builds from the current cursor row.
 */
package com.norlenia.ui.contactcard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.utils.Utilities;

public class AdapterViewHolder extends RecyclerView.ViewHolder{
        public final LinearLayout itemContent;
        private final TextView mDateView;
        private final TextView mDurationView;
        private final ImageView mCallTypeIconView;
        public String phoneNumber;

        public AdapterViewHolder(View v) {
        super(v);
        mDateView = (TextView) v.findViewById(R.id.item_date);
        mDurationView = (TextView) v.findViewById(R.id.item_duration);
        mCallTypeIconView = (ImageView) v.findViewById(R.id.call_type_icon);
        itemContent = (LinearLayout) itemView.findViewById(R.id.primary_view);
        }

    /**
     * A null model leaves the views as they were last bound, which for a recycled holder is
     * another row's data.
     */
    public void displayView(CallHistoryModel callHistoryModel, Context context){
        if (callHistoryModel!=null){
            if (callHistoryModel.getDateValue()!=null) {
                mDateView.setText(callHistoryModel.getDateValue());
            } else{
                // Clearing the date keeps a recycled row from showing a stale value.
                mDateView.setText("");
            }
            // A non-empty duration string wins. Otherwise a missed call reads missed, or canceled
            // when blocked, and every other type reads canceled: for example, an outgoing call
            // whose duration string is empty.
            String durationInSec = Utilities.getDurationAsString(callHistoryModel.getDuration());
            if (!Utilities.isEmpty(durationInSec)){
                mDurationView.setText(durationInSec);
            } else if (callHistoryModel.getCallType() == CallLogQuery.CALL_TYPE_MISSED){
                if (callHistoryModel.isBlocked()){
                    mDurationView.setText(context.getString(R.string.canceled));
                } else {
                    mDurationView.setText(context.getString(R.string.missed));
                }
            } else {
                mDurationView.setText(context.getString(R.string.canceled));
            }
            // Blocking changes the icon only for missed calls and for the incoming-or-other
            // branch. An outgoing call always gets the outgoing arrow.
            if (callHistoryModel.getCallType() == CallLogQuery.CALL_TYPE_MISSED) {
                if (callHistoryModel.isBlocked()){
                    mCallTypeIconView.setImageResource(R.drawable.call_log_block);
                } else{
                    mCallTypeIconView.setImageResource(R.drawable.misscall_arrow);
                }
            } else if (callHistoryModel.getCallType() == CallLogQuery.CALL_TYPE_OUTGOING) {
                mCallTypeIconView.setImageResource(R.drawable.outgoing_arrow);
            } else{
                if (callHistoryModel.isBlocked()){
                    mCallTypeIconView.setImageResource(R.drawable.call_log_block);
                } else{
                    mCallTypeIconView.setImageResource(R.drawable.incoming_arrow);
                }
            }
        }
    }
}
