/*
 * Holds the footer row of a call-history list: a text that asks for more history when tapped and,
 * in the first form, a frame that receives a native ad banner. The first constructor reports the
 * tap to ContactCardScreen and DetailController, and the second forwards it to a CallLogAdapter
 * event listener.
 */
package com.norlenia.ui.contactcard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.googleads.AdsProvider;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.ui.calllog.CallLogAdapter;
import com.norlenia.ui.detail.DetailController;

public class AdapterFooterView extends RecyclerView.ViewHolder{
    TextView txtTitle;
    FrameLayout frameLayout;
    Context mContext;

    public AdapterFooterView(View v,Context context) {
        super(v);
        mContext=context;
        txtTitle = (TextView) v.findViewById(R.id.text_footer);
        frameLayout = (FrameLayout) v.findViewById(R.id.frameLayout);
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does something only when the context is a ContactCardScreen. That screen
                // is asked to load more, and the click is recorded under the contact-card call
                // type.
                if (mContext!=null && mContext instanceof ContactCardScreen){
                    ((ContactCardScreen)mContext).onLoadMoreClicked(true);
                    DetailController.getInstance().addLoadMoreClickedId(CallLogQuery.CALL_TYPE_CONTACT_CARD);
                }
            }
        });
        // Any exception from the banner request is ignored, so the holder is still built.
        try {
            AdsProvider.getInstance().showNativeBanner("profile", frameLayout);
        }catch (Exception e){}
    }

    /**
     * No ad frame is looked up here, so frameLayout stays null.
     */
    public AdapterFooterView(View v,Context context, final CallLogAdapter.CallLogAdapterEventListener eventListener) {
        super(v);
        mContext=context;
        txtTitle = (TextView) v.findViewById(R.id.text_footer);
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext!=null){
                    eventListener.onLoadMoreFooterViewClicked();
                }
            }
        });

    }

    public TextView getTextTitle(){
        return txtTitle;
    }
}
