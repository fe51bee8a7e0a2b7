/*
 * Wires the contact card's call, message, add-or-edit and block buttons to PopupActionListener and
 * keeps their icons in step with the contact's state. The inherited mIsPhoneContact and mIsBlocked
 * flags choose the icons in updateActionView and, for the add button, which action a tap sends.
 * updateActionView must be called again after those flags change.
 */
package com.norlenia.ui.contactcard;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.norlenia.R;
import com.norlenia.ui.common.AvatarHolder;
import com.norlenia.ui.common.PopupActionListener;
import com.norlenia.ui.common.RoundedImageView;
import com.norlenia.ui.common.ViewData;

public class ContactCardActionView extends ViewData implements View.OnClickListener{

    private ImageButton mBlockContactBtn;
    private ImageButton mAddContactBtn;
    private Context mContext;

    public ContactCardActionView(Context context, View view, RoundedImageView avatarView){
        mContext = context;
        // The avatar view is put into a fresh AvatarHolder before the buttons are set up.
        mAvatarHolder = new AvatarHolder();
        mAvatarHolder.mAvatarView = avatarView;
        initActionView(view);
    }

    private void initActionView(View view){
        ImageButton callBtn = (ImageButton) view.findViewById(R.id.call_btn);
        callBtn.setOnClickListener(this);
        // Each button's tag is set to this object, so code that receives the clicked view can
        // reach it.
        callBtn.setTag(this);

        ImageButton msgBtn = (ImageButton) view.findViewById(R.id.msg_btn);
        msgBtn.setOnClickListener(this);
        msgBtn.setTag(this);

        mAddContactBtn = (ImageButton) view.findViewById(R.id.add_btn);
        mAddContactBtn.setOnClickListener(this);
        mAddContactBtn.setTag(this);


        mBlockContactBtn = (ImageButton) view.findViewById(R.id.block_btn);
        mBlockContactBtn.setOnClickListener(this);
        mBlockContactBtn.setTag(this);

        updateActionView();
    }

    public void updateActionView(){
        // For example, a contact already in the phone book shows the edit icon and others show the
        // add icon. A blocked contact shows the red block icon.
        if(mIsPhoneContact){
            mAddContactBtn.setImageResource(R.drawable.contact_edit);
        } else{
            mAddContactBtn.setImageResource(R.drawable.contact_add_contact);
        }
        if(mIsBlocked){
            mBlockContactBtn.setImageResource(R.drawable.contact_block_red);
        } else{
            mBlockContactBtn.setImageResource(R.drawable.contact_block);
        }
    }

    @Override
    public void onClick(View v) {

        // Action ids understood by PopupActionListener
        int itemClickId;
        // The add button sends edit or add based on the same flag as its icon, so the icon and the
        // action agree. Ids not listed give -1, and nothing happens.
        switch (v.getId()){
            case R.id.call_btn:
                itemClickId = PopupActionListener.POPUP_MAKE_CALL_INDEX;
                break;
            case R.id.msg_btn:
                itemClickId = PopupActionListener.POPUP_SEND_SMS_INDEX;
                break;
            case R.id.add_btn:
                if(mIsPhoneContact) {
                    itemClickId = PopupActionListener.POPUP_EDIT_CONTACT_INDEX;
                } else{
                    itemClickId = PopupActionListener.POPUP_ADD_CONTACT_INDEX;
                }
                break;
            case R.id.block_btn:
                itemClickId = PopupActionListener.POPUP_BLOCK_CONTACT_INDEX;
                break;
            default:
                itemClickId = -1;
        }

        if(itemClickId != -1) {
            // A new listener is built for each tap and given the root view, the action index and
            // the tapped button.
            PopupActionListener popupActionListener = new PopupActionListener(mContext);
            popupActionListener.onItemClick(v.getRootView(), itemClickId, v);
        }
    }
}
