/*
 * Abstract card widget that inflates a shared frame (title, subtitle, share bar, range spinner,
 * close icon), loads stored hoodle records into a list shared by every card, and hands
 * card-specific content and reactions to subclasses through abstract hooks. Construction inflates
 * the frame, fetches the data, applies XML attributes, then asks the subclass to attach its own
 * layout. The spinner maps each position to a record, with an aggregate record appended last, and
 * reports the choice through onHoodleRangeChanged. Sharing draws the hoodle container to an image
 * file on a worker thread, then opens a share screen or a target app on the UI thread. onDestroy
 * detaches the name listener and empties the shared list so the next card reloads it.
 */
package com.norlenia.ui.hoodle;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.hoodle.HoodleFactory;
import com.norlenia.hoodle.HoodleManager;
import com.norlenia.logger.Logger;
import com.norlenia.model.HoodleDataModel;
import com.norlenia.model.TopContactModel;
import com.norlenia.request.RequestParam;
import com.norlenia.storage.avatar.AvatarDaoImpl;
import com.norlenia.storage.hoodle.HoodleDaoImpl;
import com.norlenia.ui.detail.DetailController;
import com.norlenia.utils.IntentFactory;
import com.norlenia.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

public abstract class BaseCardView extends CardView {

    /**
     * Seven days in milliseconds (7 × 24 × 3600 × 1000 = 604800000); getHoodleRangeList uses it as
     * the longest span still labelled as a date range.
     */
    private static final long SEVEN_DAYS_MILLSEC = 604800000;
    protected TextView mTitle;
    protected TextView mShareTitle;
    protected RelativeLayout mBaseCardViewContainer;
    protected TextView mSubTitle;
    protected Spinner mHoodleRangePicker;
    protected RelativeLayout mHoodleViewContainer;
    /**
     * Static, so it is set by any card and seen by all; launchShareIntent sets it after starting
     * any of the three app targets, and nothing in this class resets it.
     */
    protected static boolean isSharedOnWhatsAppOrOnNimbuzz;
    protected FrameLayout mLayoutContainer;
    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * Static list shared by every card instance: stored records in reversed fetch order, plus one
     * aggregate record appended at the end. Spinner positions index straight into it, and any
     * card's onDestroy clears it for all cards.
     */
    protected static ArrayList<HoodleDataModel> mHoodlesList;
    protected BaseCardViewActionListener mActionListener;
    protected NameReceivedListener mNameLoadedListner;
    /**
     * True when fetchHoodleData found no records; the share bar and range picker are then not set
     * up from attributes.
     */
    protected boolean isHoodleBlank = false;

    /**
     * Bridges contact-name callbacks from DetailController to the subclass hook, posting to the UI
     * thread so onContactNameRecived can touch views.
     */
    public class NameReceivedListener implements DetailController.ContactNameListener{

        @Override
        public void onNameLoaded() {
            App.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onContactNameRecived();
                }
            });
        }
    }

    /**
     * Inflation constructor, where the XML attributes for title, subtitle, share title and range
     * picker are applied. initBaseCardView must run before attacheLayoutToCardContainer because it
     * sets mInflater and mLayoutContainer.
     */
    public BaseCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        initBaseCardView(context, attributeSet);
        // Called from the constructor, so subclass implementations run before their own field
        // initializers and must not depend on those fields.
        attacheLayoutToCardContainer();

    }

    public BaseCardView(Context context) {
        super(context);
        // Requires a ContextWrapper, or this cast throws ClassCastException; the stored context is
        // the wrapped base, while inflation still uses the context passed to super.
        mContext = ((ContextWrapper) context).getBaseContext();
        initBaseCardView(context, null);
        attacheLayoutToCardContainer();
    }

    /**
     * Registers with the DetailController singleton; only onDestroy undoes the registration, so a
     * subclass that calls this needs onDestroy to be called.
     */
    protected void addNameListener(){
        mNameLoadedListner = new NameReceivedListener();
        DetailController.getInstance().addListener(mNameLoadedListner);
    }

    abstract protected void onContactNameRecived();

    abstract protected void attacheLayoutToCardContainer();

    /**
     * Order matters: detach the name listener, let the subclass clean up, then clear the static
     * list. Clearing it affects every other card still showing, and the next constructed card
     * refetches from storage.
     */
    public void onDestroy() {
        if(mNameLoadedListner != null){
            DetailController.getInstance().removeListener(mNameLoadedListner);
        }

        onCardDestroy();

        if(mHoodlesList != null){
            mHoodlesList.clear();
            mHoodlesList = null;
        }

    }

    /**
     * Proceeds only when isSocialAccountAvailableToShare allows the action type; initHoodleSharing
     * then captures the view and shares it asynchronously.
     */
    protected void onHoodleShare(int actionType){
        if(isSocialAccountAvailableToShare(actionType)){
            initHoodleSharing(actionType);
        }
    }

    /**
     * Looks the view up on each call and forces it visible, so the title stays hidden until this
     * is called; the subtitle setter works the same way.
     */
    public void setTitle(String title) {
        mTitle = (TextView) findViewById(R.id.card_view_title);
        mTitle.setVisibility(VISIBLE);
        mTitle.setText(title);
    }

    public void setSubTitle(String subTitle) {
        mSubTitle = (TextView) findViewById(R.id.card_view_sub_title);
        mSubTitle.setVisibility(VISIBLE);
        mSubTitle.setText(subTitle);
    }

    /**
     * Passing false does nothing; it never hides a picker that is already shown.
     */
    public void showRangePiker(boolean showPicker){
        if(showPicker)
            initHoodleRangePicker();
    }

    abstract protected void onHoodleRangeChanged(HoodleDataModel model);

    /**
     * Showing the share bar also wires its buttons; calling this again just replaces the click
     * listeners on the same views.
     */
    public void setShareTitle(String shareTitle) {
        ((LinearLayout)findViewById(R.id.share_layout)).setVisibility(VISIBLE);
        mShareTitle = (TextView) findViewById(R.id.card_view_share_title);
        mShareTitle.setText(shareTitle);
        registerShareButton();
    }

    private void initBaseCardView(Context context, AttributeSet attributeSet){
        mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the common frame to this card; subclass layouts later go into
        // card_data_container through attacheLayout.
        mInflater.inflate(R.layout.base_card_view_layout, this, true);
        mLayoutContainer = (FrameLayout) findViewById(R.id.card_data_container);
        mBaseCardViewContainer = (RelativeLayout)findViewById(R.id.base_card_view_container);
        mHoodleViewContainer = (RelativeLayout)findViewById(R.id.hoodle_view_container);

        // Data loads before the attributes are read because the share bar and range picker depend
        // on whether any record exists.
        isHoodleBlank = (fetchHoodleData() == 0);

        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.BaseCardView);
            String text = typedArray.getString(R.styleable.BaseCardView_card_title);
            if (!Utilities.isEmpty(text))
                setTitle(text);

            String subTitle = typedArray.getString(R.styleable.BaseCardView_card_sub_title);
            if (!Utilities.isEmpty(subTitle))
                setSubTitle(subTitle);

            if (!isHoodleBlank) {
                String shareTitle = typedArray.getString(R.styleable.BaseCardView_card_share_title);
                if (!Utilities.isEmpty(shareTitle))
                    setShareTitle(shareTitle);

                boolean showRangePicker = typedArray.getBoolean(R.styleable.BaseCardView_show_range_picker, false);
                showRangePiker(showRangePicker);
            }

            // The TypedArray is recycled once every attribute above has been read.
            typedArray.recycle();
        }

        ImageView closeIcon = (ImageView)findViewById(R.id.secondaryIconView);
        // Removal goes through mActionListener, which the subclass must have set through
        // setActionListener before the icon is tapped.
        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(canSelectedHoodleRemoved(getHoodleType()))
                    mActionListener.removeHoodleOnAction(getHoodleType());
                else
                    showAlertHoodleCanNotRemoved(getHoodleType());
            }
        });

    }

    /**
     * Allows removal only while more than one hoodle is still shown, so at least one remains. For
     * example, 5 available and 3 removed gives 2 > 1, which is allowed, while 4 removed gives 1,
     * which is refused.
     */
    public boolean canSelectedHoodleRemoved(byte selectedHoodle){
        List<Byte> removedHoodleList = HoodleManager.getInstance().getRemovedHoodleList();
        if(HoodleFactory.AvailableHoodleList.length - removedHoodleList.size() > 1)
            return true;
        else return false;
    }

    /**
     * Builds the refusal message from the hoodle's display name and shows it as a toast.
     */
    public void showAlertHoodleCanNotRemoved(byte selectedHoodle){
        String selectedHoodleTitle = getHoodleTitle(selectedHoodle);
        String message = mContext.getString(R.string.hoodle_can_not_dismiss_text, selectedHoodleTitle);
        Utilities.showToast(message);
    }

    private String getHoodleTitle(byte selectedHoodle){
        // Hoodle types are 1-based, so type 1 maps to index 0 of the name array.
        return getResources().getStringArray(R.array.hoodle_name)[selectedHoodle - 1];
    }

    /**
     * The adapter labels come from getHoodleRangeList, one per entry of mHoodlesList in the same
     * order, so a spinner position is also a list index.
     */
    private void initHoodleRangePicker(){
        ArrayAdapter<String> rangeAdapter = new ArrayAdapter<String>(getContext(), R.layout.hoodle_range_picker_text, getHoodleRangeList());
        ((LinearLayout)findViewById(R.id.hoodle_range_picker_layout)).setVisibility(VISIBLE);
        mHoodleRangePicker = (Spinner)findViewById(R.id.hoodle_range_picker);
        mHoodleRangePicker.setVisibility(VISIBLE);
        mHoodleRangePicker.setAdapter(rangeAdapter);
        mHoodleRangePicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards against the shared list having been cleared or shortened by another
                // card's onDestroy since the labels were built.
                if(mHoodlesList != null && mHoodlesList.size() > position) {
                    onHoodleRangeChanged(mHoodlesList.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void registerShareButton(){
        LinearLayout shareBtn = (LinearLayout)findViewById(R.id.share_on_facebook_layout);
        shareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first share action needs a network; without one, only a toast is shown.
                if(Utilities.isNetworkAvailable())
                    onHoodleShare(1);
                else
                    Utilities.showToast(getContext().getString(R.string.no_network_available_text));
            }
        });

        // Hides the button for an app that is not installed together with its separator, so no
        // dangling divider is left.
        if(!Utilities.isNimbuzzInstalled()){
            ((LinearLayout)findViewById(R.id.share_on_nimbuzz_layout)).setVisibility(GONE);
            (findViewById(R.id.view_seperator2)).setVisibility(GONE);
        }

        // The other app button gets a listener only when that app is installed; otherwise it is
        // hidden along with its separator.
        if(Utilities.isWhatsAppInstalled()) {
            LinearLayout whatsAppShareBtn = (LinearLayout) findViewById(R.id.share_on_whatsapp_layout);
            whatsAppShareBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHoodleShare(3);
                }
            });
        }else{
            ((LinearLayout)findViewById(R.id.share_on_whatsapp_layout)).setVisibility(GONE);
            (findViewById(R.id.view_seperator1)).setVisibility(GONE);
        }
    }

    abstract protected byte getHoodleType();

    abstract protected void onCardDestroy();

    abstract protected String getActionName();

    abstract protected void setActionListener(BaseCardViewActionListener listener);

    abstract protected String getHoodleShareText();

    /**
     * Inflates a subclass layout into the shared data container and, because attachToRoot is true,
     * returns the container rather than the new layout.
     */
    protected View attacheLayout(int layoutId){
        return mInflater.inflate(layoutId, mLayoutContainer, true);
    }

    /**
     * Reads storage only when the shared list is null or empty, so cards created after the first
     * reuse the same data. It returns the list size including the aggregate: 3 stored records give
     * 4, and no records give 0.
     */
    private int fetchHoodleData(){
        if(mHoodlesList == null || mHoodlesList.isEmpty()){
            Queue<HoodleDataModel> tempQueue = new HoodleDaoImpl().fetchAll();
            if (!tempQueue.isEmpty()){
                mHoodlesList = new ArrayList<HoodleDataModel>(tempQueue);
                // Reverses the fetched order, so spinner position 0 shows the queue's last record.
                Collections.reverse(mHoodlesList);
                // the last entry holds the aggregate over all stored hoodles
                HoodleDataModel model = aggregrateHoodles((ArrayList<HoodleDataModel>) mHoodlesList.clone());
                mHoodlesList.add(model);
            }
        }

        return mHoodlesList == null ? 0 : mHoodlesList.size();
    }

    /**
     * Sums call counts and durations over all records and averages score and nirvana time; a null
     * or empty input yields a blank model.
     */
    private HoodleDataModel aggregrateHoodles(ArrayList<HoodleDataModel> hoodlesClone){
        HashMap<String, TopContactModel> callDurationsMap = new HashMap<>();
        HoodleDataModel aggrigatedHoodle = new HoodleDataModel();

        if(hoodlesClone == null || hoodlesClone.isEmpty())
            return aggrigatedHoodle;

        // The start time comes from the first item's end time and the end time from the last
        // item's start time. getHoodleRangeList shows this as a date range only when start ≤ end
        // and the span is within seven days; otherwise it uses the all-time string.
        aggrigatedHoodle.setStartTime(hoodlesClone.get(0).getEndTime());
        aggrigatedHoodle.setEndTime(hoodlesClone.get(hoodlesClone.size() - 1).getStartTime());

        for (HoodleDataModel hoodle: hoodlesClone){
            callDurationsMap = mergeTopContacts(callDurationsMap, hoodle.getTopContacts());
            aggrigatedHoodle.setHoodleScore(aggrigatedHoodle.getHoodleScore() + hoodle.getHoodleScore());
            aggrigatedHoodle.setNirvanaTime(aggrigatedHoodle.getNirvanaTime() + hoodle.getNirvanaTime());
            aggrigatedHoodle.setIncomingCallsDuration(aggrigatedHoodle.getIncomingCallsDuration() + hoodle.getIncomingCallsDuration());
            aggrigatedHoodle.setOutgoingCallsDuration(aggrigatedHoodle.getOutgoingCallsDuration() + hoodle.getOutgoingCallsDuration());
            aggrigatedHoodle.setNumOfIncomingCalls(aggrigatedHoodle.getNumOfIncomingCalls() + hoodle.getNumOfIncomingCalls());
            aggrigatedHoodle.setNumOfOutgoingCalls(aggrigatedHoodle.getNumOfOutgoingCalls() + hoodle.getNumOfOutgoingCalls());
        }

        // Averages over the record count: scores 60, 70 and 80 sum to 210, giving 70 over 3
        // records.
        aggrigatedHoodle.setHoodleScore(aggrigatedHoodle.getHoodleScore() / hoodlesClone.size());
        aggrigatedHoodle.setNirvanaTime(aggrigatedHoodle.getNirvanaTime() / hoodlesClone.size());

        ArrayList<TopContactModel> topContacts = new ArrayList<>(callDurationsMap.values());
        // Sorts by duration, longest first, so durations 40, 90 and 15 become 90, 40 and 15; equal
        // durations compare as 0.
        Collections.sort(topContacts, new Comparator<TopContactModel>() {
            @Override
            public int compare(TopContactModel lhs, TopContactModel rhs) {
                return rhs.getDuration() < lhs.getDuration() ? -1 : (rhs.getDuration() == lhs.getDuration() ? 0 : 1);
            }
        });

        aggrigatedHoodle.setTopContacts(topContacts);
        return aggrigatedHoodle;
    }

    /**
     * Keys contacts by phone number and adds up durations across records; a null list leaves the
     * map unchanged. The map is changed in place and also returned.
     */
    private HashMap<String, TopContactModel> mergeTopContacts(HashMap<String, TopContactModel> callDurationsMap, ArrayList<TopContactModel> topContacts) {
        if(topContacts == null)
            return callDurationsMap;

        for(TopContactModel contact: topContacts){
            // For a repeated number, a new model holding only the number and the summed duration
            // replaces the entry (30 and 45 give 75), so the instance already in the map is not
            // modified.
            if(callDurationsMap.containsKey(contact.getPhoneNumber())){
                TopContactModel oldContact = callDurationsMap.get(contact.getPhoneNumber());
                int newDuration = oldContact.getDuration() + contact.getDuration();

                TopContactModel mergedContact = new TopContactModel(oldContact.getPhoneNumber());
                mergedContact.setDuration(newDuration);
                callDurationsMap.put(mergedContact.getPhoneNumber(), mergedContact);
            }else{
                // A first occurrence is stored as the same object taken from the record's list.
                callDurationsMap.put(contact.getPhoneNumber(), contact);
            }
        }

        return callDurationsMap;
    }

    /**
     * Builds one label per entry; an empty or cleared list gives no labels.
     */
    private List<String> getHoodleRangeList(){
        List<String> weeks = new ArrayList<>();
        if(mHoodlesList == null || mHoodlesList.isEmpty())
            return weeks;

        for(HoodleDataModel model: mHoodlesList){
            long endTime = model.getEndTime();
            String endTimeText = Utilities.getFormattedDateWithoutTime(endTime);
            // An end time in the future is shown as the recently string instead of a date.
            if(endTime > System.currentTimeMillis())
                endTimeText = getResources().getString(R.string.hoodle_recently);

            String listItem = Utilities.getFormattedDateWithoutTime(model.getStartTime()) + " - " + endTimeText;
            // Only entries spanning at most seven days, with start not after end, get a date
            // range; longer or inverted spans get the all-time label.
            if(model.getEndTime() - model.getStartTime() <= SEVEN_DAYS_MILLSEC && model.getStartTime() <= model.getEndTime())
                weeks.add(listItem);
            else
                weeks.add(App.getInstance().getString(R.string.hoodle_range_all_time));
        }

        return weeks;
    }

    private boolean isSocialAccountAvailableToShare(int actionType){
        switch (actionType){
            case 1:
               return true;

            case 3:

                break;
            case 4:

                break;
        }
        return true;
    }


    public void initHoodleSharing(final int actionType){
        // The drawing cache renders the hoodle container to a bitmap; when it is null, nothing is
        // saved or shared.
        mHoodleViewContainer.setDrawingCacheEnabled(true);
        mHoodleViewContainer.buildDrawingCache();
        Bitmap bitmap = mHoodleViewContainer.getDrawingCache();
        if (bitmap != null){
            saveHoodleImageAndShare(bitmap, actionType);
        }
    }

    private void saveHoodleImageAndShare(final Bitmap bitmap, final int actionType) {
        // File creation, compression and writing run on a new thread so they stay off the UI
        // thread.
        new Thread(){

            public void run(){
                AvatarDaoImpl mAvatarDaoImpl = new AvatarDaoImpl();

                // The same file name in the save folder is used every time, so each share
                // overwrites the previous image.
                File hoodleImage = new File(mAvatarDaoImpl.getBaseFolderPath(null, RequestParam.REQUEST_HOODLE_SAVE_IMAGE).getPath(), "HOODLE.jpg");
                if(!hoodleImage.exists())
                    try {
                        hoodleImage.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                FileOutputStream outStream = null;
                try {
                    outStream = new FileOutputStream(hoodleImage);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Compresses fully into memory first, then writes the bytes in one call; PNG
                    // is lossless, so the quality value of 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    outStream.write(stream.toByteArray());
                    outStream.flush();
                    outStream.close();

                    // Reached only after a successful write; on any IO failure the error is logged
                    // and no share screen is opened.
                    launchShareIntent(actionType, hoodleImage.getPath());

                    Logger.debug("BaseCardView","***onHoodleShare **** File saved. :: hoodleImageFile:" + hoodleImage.getPath());
                } catch (FileNotFoundException e) {

                    Logger.debug("BaseCardView","***onHoodleShare **** File NOT saved. :: hoodleImageFile:" + hoodleImage.getPath());
                    e.printStackTrace();
                }catch (IOException e){
                    Logger.debug("BaseCardView","***onHoodleShare **** File NOT saved. :: hoodleImageFile:" + hoodleImage.getPath());
                    e.printStackTrace();
                } finally {
                    // Closes the stream when an exception skipped the close call above.
                    Utilities.closeQuietly(outStream);
                }

            }
        }.start();
    }

    private void launchShareIntent(final int actionType, final String hoodleImagePath) {
        // Intents are started on the UI thread because this method is called from the worker
        // thread.
        App.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Action 1 opens the in-app friend list screen for a result; actions 2, 3 and 4
                // send the image to a fixed app package. Each path casts mContext to Activity, so
                // the card must live in an Activity context.
                switch (actionType){
                    case 1:
                        Intent socialFriendsIntent = IntentFactory.getSocialFriendListScreenIntent(mContext);
                        if (hoodleImagePath != null)
                            socialFriendsIntent.putExtra("hoodle_image_file_path", hoodleImagePath);

                        // The share text is null when the subclass has none, and then no text
                        // extra is added.
                        String shareText = getShareTextWithUrl(1);
                        if (shareText != null)
                            socialFriendsIntent.putExtra("hoodle_share_text", shareText);

                        socialFriendsIntent.putExtra("hoodle_name", getActionName());

                        ((Activity)mContext).startActivityForResult(socialFriendsIntent, 1);
                        break;
                    case 3:
                        try {
                            File imageFileToShare = new File(hoodleImagePath);

                            // The file is exposed through the app's FileProvider authority, so the
                            // target app receives a content URI rather than a raw path.
                            Intent whatsAppIntent = IntentFactory.getAppHoodleShareIntent(mContext,
                                    FileProvider.getUriForFile(App.getInstance().getBaseContext(),
                                            "com.norlenia.fileprovider",
                                            imageFileToShare),
                                    getShareTextWithUrl(3),
                                    "com.whatsapp");

                            ((Activity)mContext).startActivity(whatsAppIntent);

                            isSharedOnWhatsAppOrOnNimbuzz = true;

                            // Records which app received the share, under the card's action name.
                            trackShareHoodleViaApps("labels_whatsapp_hoodle_share");

                        }catch (ActivityNotFoundException e){
                            // If no activity handles the intent, only a toast is shown, and both
                            // the flag and the tracking are skipped.
                            Toast.makeText(mContext, R.string.whatsapp_not_installed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4:
                        try {
                            File twitterImageFileToShare = new File(hoodleImagePath);
                            Intent twitterIntent = IntentFactory.getAppHoodleShareIntent(mContext,
                                    FileProvider.getUriForFile(App.getInstance().getBaseContext(),
                                            "com.norlenia.fileprovider",
                                            twitterImageFileToShare),
                                    getShareTextWithUrl(4),
                                    "com.twitter.android");

                            ((Activity)mContext).startActivity(twitterIntent);

                            isSharedOnWhatsAppOrOnNimbuzz = true;

                            trackShareHoodleViaApps("labels_twitter_hoodle_share");

                        }catch (ActivityNotFoundException e){
                            Toast.makeText(mContext, R.string.nimbuzz_not_installed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        try {
                            File nimbuzzImageFileToShare = new File(hoodleImagePath);
                            Intent nimbuzzIntent = IntentFactory.getAppHoodleShareIntent(mContext,
                                    FileProvider.getUriForFile(App.getInstance().getBaseContext(),
                                            "com.norlenia.fileprovider",
                                            nimbuzzImageFileToShare),
                                    getShareTextWithUrl(2),
                                    "com.nimbuzz");

                            ((Activity)mContext).startActivity(nimbuzzIntent);

                            isSharedOnWhatsAppOrOnNimbuzz = true;

                            trackShareHoodleViaApps("labels_nimbuzz_hoodle_share");
                        }catch (ActivityNotFoundException e){
                            Toast.makeText(mContext, R.string.nimbuzz_not_installed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }

    private void trackShareHoodleViaApps(String appName){
        // The event label joins the app tag with a fixed suffix.
        Utilities.recordEvent("hoodle_share_event", getActionName(), appName + ":TAG:1");
    }

    /**
     * Wraps the subclass text in a fixed hashtag prefix and a fixed site suffix, and returns null
     * when getHoodleShareText returns null.
     */
    private String getShareTextWithUrl(int actionType){
        String url = "";

        if(getHoodleShareText() != null){
            url = "#HolaaHoodle " + getHoodleShareText() + " @ http://www.holaa.me";
        }else{
            return null;
        }
        return url;
    }

    /**
     * Splits seconds since midnight into hour and minute: 5430 gives hour 1 and minute 30, and any
     * leftover seconds are dropped.
     */
    protected void launchTimePicker(int prevTimeSec, String title, final TimeSetListener listener) {
        int hour = prevTimeSec / 3600;
        int min = (prevTimeSec % 3600) / 60;
        TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Reports the picked time as seconds since midnight, so 14:05 becomes 50700.
                listener.onTimeSet((hourOfDay * 3600) + (minute * 60));
            }
        }, hour, min, true);
        timePickerDialog.setTitle(title);
        timePickerDialog.show();
    }


    /**
     * Implemented by the card's owner to remove a hoodle when the close icon is tapped.
     */
    public interface BaseCardViewActionListener{
        void removeHoodleOnAction(byte hoodleType);
    }

    /**
     * Receives the picked time as seconds since midnight, taken from a 24-hour picker.
     */
    public interface TimeSetListener {
        void onTimeSet(int timeInSecond);
    }
}
