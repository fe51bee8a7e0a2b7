/*
 * Blocks, unblocks or downloads blocked numbers according to the type code given at construction:
 * 1 blocks, 2 unblocks, 3 fetches the server's block list, and any other value does nothing.
 * Numbers are normalized and stripped of '+' before they key the local BlockContactDaoImpl rows,
 * while DetailController gets the '+' form in full app mode. Local changes are made and reported
 * to the listener first, with pending_upload and pending_delete flags marking what still awaits
 * the server. The BlockingService call follows only when a network is available, and only a
 * non-null response updates the local row.
 */
package com.norlenia.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.logger.Logger;
import com.norlenia.model.BlockResponseModel;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.model.User;
import com.norlenia.services.block.BlockingService;
import com.norlenia.socials.SocialPostMechanism;
import com.norlenia.storage.block.BlockContactDaoImpl;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

public class BlockOrUnblockContactRequest extends Request{
	private Context mActivityContext=null;
	private String numberTobeBlocked;
	private int requestType;
	public BlockOrUnblockContactRequest(Context context,String phoneNumber,int type,RequestListener<?> listener) {
		super(listener);
		numberTobeBlocked = phoneNumber;
		requestType = type;
		mActivityContext = context;
	}

	@Override
	public void execute() {
		// Type 1 is a block request.
		if(requestType == 1)
		{
			BlockResponseModel responseModel = null;
			String normalizedNo = Utilities.getNormalizedNumber(numberTobeBlocked, "");
			normalizedNo = Utilities.removePlusFromPhoneNo(normalizedNo);
			
			//block according to number which is normalized without '+' number
			Logger.info("numberTobeBlocked is : " + numberTobeBlocked + " normalizedNumber is : " + normalizedNo);
			BlockContactDaoImpl mBlockContactDao = new BlockContactDaoImpl();
			// The lookup uses the same plus-less normalized key that the insert below stores, so a
			// second block of the same number finds the row the first one created.
			BlockedContactModel contactModel = mBlockContactDao.fetch(normalizedNo);
			// No local row yet: the display number keeps the form the caller gave, the key is the
			// normalized form, and pending_upload stays true until a server response arrives.
			if(contactModel == null){
				contactModel = new BlockedContactModel();
				contactModel.setDisplay_phone_number(numberTobeBlocked);
				contactModel.setBlocked_phone_number(normalizedNo);
				contactModel.setPending_upload(true);
				contactModel.setPending_delete(false);
				new BlockContactDaoImpl().insert(contactModel);
				// DetailController is told only in full app mode, with the '+' put back on the
				// key.
				if(App.getInstance().getApplicationMode() == App.AppMode.MODE_FULL){
					DetailController.getInstance().addContactToBlockedList(Utilities.addPlusToPhoneNo(normalizedNo));
				}
				showToastForBlockorUnblock(true);
				// The listener hears of success before any network call, so it completes even when
				// the server step is skipped or returns null.
				if(listener!=null)
					listener.onRequestComplete(contactModel);
				if(mActivityContext != null && Utilities.isFbPostEnabled()){
					new SocialPostMechanism(mActivityContext).sendFBPost((byte) 1);
				}
				// Offline, the row keeps pending_upload true; online, a non-null response supplies
				// the number as the server holds it and clears the flag.
				if(Utilities.isNetworkAvailable()){
					responseModel = new BlockingService(normalizedNo, 1).blockContact(true,User.getInstance().getCountryCode());
					if(responseModel!=null){
						contactModel.setBlocked_phone_number(responseModel.getBlockedPhoneNumber());
						contactModel.setPending_upload(false);
						new BlockContactDaoImpl().edit(contactModel);
					}
				}
			}
			else{
				// An existing row with pending_delete set is revived by clearing the flag; no
				// server call is made on this path.
				if(contactModel.isPending_delete()){
					contactModel.setPending_delete(false);
					new BlockContactDaoImpl().edit(contactModel);
					if(listener!=null)
						listener.onRequestComplete(contactModel);
				}
				else{
					// Already blocked and not pending deletion: the listener gets null instead of
					// the model, which tells a no-op apart from a new block.
					if(listener!=null)
						listener.onRequestComplete(null);
				}
			}
		}
		else if(requestType == 2){
			// Type 2 unblocks, normalizing exactly as the block path does so it finds the row
			// stored there.
			String actualPhNo = Utilities.getNormalizedNumber(numberTobeBlocked, "");
			actualPhNo = Utilities.removePlusFromPhoneNo(actualPhNo);
			BlockContactDaoImpl mBlockContactDao = new BlockContactDaoImpl();
			BlockedContactModel contactModel = mBlockContactDao.fetch(actualPhNo);
			if(contactModel!=null){
				if(App.getInstance().getApplicationMode() == App.AppMode.MODE_FULL){
					DetailController.getInstance().removeContactFromBlockedList(Utilities.addPlusToPhoneNo(actualPhNo));
				}
				// A row still pending upload never got a non-null server response for its block,
				// so it is deleted locally and no unblock call is sent.
				if(contactModel.isPending_upload()){
					new BlockContactDaoImpl().delete(contactModel);
					showToastForBlockorUnblock(false);
					if(listener!=null)
						listener.onRequestComplete(contactModel);
				}
				else{
					// An uploaded entry is soft-deleted first. The hard delete follows only after
					// the server answers an unblock call made while online, so otherwise it stays
					// marked for the next delta sync.
					new BlockContactDaoImpl().softdelete(contactModel);
					showToastForBlockorUnblock(false);
					if(listener!=null)
						listener.onRequestComplete(contactModel);
					if(Utilities.isNetworkAvailable()){
						if(new BlockingService(actualPhNo, 2).unblockNumber() != null)
							new BlockContactDaoImpl().delete(contactModel);
					}
				}
			}
			else{
				// No stored row: the listener still completes, with null.
				if(listener!=null)
					listener.onRequestComplete(contactModel);
			}
		}
		else if(requestType == 3)
		{
			// Type 3 does nothing offline; online it builds a row for each number the server
			// returns and inserts them only after the whole list is converted.
			if(Utilities.isNetworkAvailable()){
				List<BlockedContactModel> contactModels = new ArrayList<BlockedContactModel>();
				
				BlockResponseModel responseModel = new BlockingService("", 3).fetchBlockList();
				if(responseModel!=null){
					List<String> blockList = responseModel.getBlockedPhoneNumbers();
					if(blockList!=null && !blockList.isEmpty())
					{
						for(String str:blockList)
						{
							BlockedContactModel contactModel = new BlockedContactModel();						
							// Server numbers are stored unchanged as the key and shown with '+'
							// added, matching the key and display split of the block path.
							contactModel.setDisplay_phone_number(Utilities.addPlusToPhoneNo(str));
							contactModel.setBlocked_phone_number(str);
							contactModel.setPending_upload(false);
							contactModel.setPending_delete(false);
						    if(App.getInstance().getApplicationMode() == App.AppMode.MODE_FULL){
						    	DetailController.getInstance().addContactToBlockedList(Utilities.addPlusToPhoneNo(str));
							}						    
							contactModels.add(contactModel);
						}
					}
				}
				
	            if(!contactModels.isEmpty())
	            {
	            	BlockContactDaoImpl mBlockContactDao = new BlockContactDaoImpl();
	            	for(BlockedContactModel contactModel:contactModels)
	            	{
	            		mBlockContactDao.insert(contactModel);
	            	}
	            }
			}
		}
	}
	/**
	 * Posts to the main looper so the toast is shown on the UI thread whatever thread execute runs
	 * on; true selects the blocked message, false the unblocked one.
	 */
	private void showToastForBlockorUnblock(final boolean isblocked){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){

			@Override
			public void run() {
				
				Context context = App.getInstance().getApplicationContext();
	            Utilities.showToast(isblocked?context.getString(R.string.toast_contact_is_blocked): context.getString(R.string.toast_contact_is_unblocked));
			}});
	}
}
