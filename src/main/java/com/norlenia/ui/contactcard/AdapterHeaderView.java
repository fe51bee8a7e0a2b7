/*
 * Holds the header row of the call-history list: a duration layout and the total-duration text,
 * exposed through getters so CallsHistoryAdapter can fill them and toggle their visibility
 * whenever the total changes.
 */
package com.norlenia.ui.contactcard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenia.R;

public class AdapterHeaderView extends RecyclerView.ViewHolder{
    LinearLayout callLogDurationLayout;
    TextView txtTotalDuration;
    Context mContext;

    public AdapterHeaderView(View v,Context context) {
        super(v);
        mContext=context;
        callLogDurationLayout = (LinearLayout) v.findViewById(R.id.call_log_duration_layout);
        txtTotalDuration = (TextView) v.findViewById(R.id.total_duration);
    }

    public TextView getTotalDurationTextView(){
        return txtTotalDuration;
    }

    public LinearLayout getCallLogDurationLayout(){
        return callLogDurationLayout;
    }
}
