/*
 * Shows a list of byte ids with a title and description for each, taken from string arrays where
 * id 1 is the first element. Tapping a row's add button shrinks and fades that row over 400 ms.
 * When the animation ends it calls HoodleManager.onHoodleAdded for that id, marks the view as not
 * reusable and refreshes the list. The adapter reads the caller's list directly, so the row count
 * changes only when that list is changed elsewhere.
 */
package com.norlenia.ui.hoodle;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.hoodle.HoodleManager;
import com.norlenia.logger.Logger;

import java.util.List;

public class AddHoodleListAdapter extends BaseAdapter  {

    private static final int ANIMATION_DURATION = 400;

    private LayoutInflater mInflater;
    /**
     * The caller's list, not a copy; getCount and getView read it live on every call.
     */
    private List<Byte> mRemovedIds;

    private Context mContext;

    private class ViewHolder {
        TextView hoodleTextView;
        TextView hoodleDescTextView;
        LinearLayout addBtnLayout;
        /**
         * Set after a row is collapsed: its height and alpha were changed and it is hidden, so it
         * must not be recycled as-is.
         */
        public boolean needInflate;
    }

    public AddHoodleListAdapter(Context context, List<Byte> hoodles) {
        mInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRemovedIds = hoodles;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mRemovedIds.size();
    }

    @Override
    public Object getItem(int position) {
        if (mRemovedIds.size() > position) {
            return mRemovedIds.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // The position must be inside the list; get throws otherwise.
        byte hoodle_id = mRemovedIds.get(position);

        if (view == null) {
            view = mInflater.inflate(R.layout.add_hoodle_list_item, parent, false);
            setViewHolder(view);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            // A collapsed row is GONE and has a shrunken height, so a fresh view is inflated
            // instead of reusing it.
            if (viewHolder.needInflate) {
                view = mInflater.inflate(R.layout.add_hoodle_list_item, parent, false);
                setViewHolder(view);
            }
        }
        Logger.info("Hoodle Id is getView: " + hoodle_id);

        viewHolder = (ViewHolder) view.getTag();

        // Stores the row position and root view on the button, so the one shared click listener
        // can tell which row to collapse.
        viewHolder.addBtnLayout.setTag(R.string.add_hoodle_position_key, position);
        viewHolder.addBtnLayout.setTag(R.string.add_hoodle_view_key, view);
        viewHolder.hoodleTextView.setText(getHoodleTitle(hoodle_id));
        viewHolder.hoodleDescTextView.setText(getHoodleDesc(hoodle_id));

        return view;
    }

    private void setViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.hoodleTextView = (TextView) view.findViewById(R.id.hoodle_name);
        viewHolder.hoodleDescTextView = (TextView) view.findViewById(R.id.hoodle_desc);
        viewHolder.addBtnLayout = (LinearLayout) view.findViewById(R.id.add_action_layout);
        viewHolder.addBtnLayout.setOnClickListener(mAddBtnClickListener);
        viewHolder.needInflate = false;
        view.setTag(viewHolder);
    }

    private String getHoodleTitle(byte id) {
        Resources res = mContext.getResources();
        String[] hoodles = res.getStringArray(R.array.hoodle_name);
        // Ids start at 1: id 1 reads element 0. An id of 0 or one greater than the array length
        // throws ArrayIndexOutOfBoundsException.
        return hoodles[id - 1];
    }

    private String getHoodleDesc(byte id) {
        Resources res = mContext.getResources();
        String[] hoodles = res.getStringArray(R.array.hoodle_desc);
        return hoodles[id - 1];
    }

    /**
     * Only reports the id to HoodleManager; this adapter never edits the list itself.
     */
    public void onDismiss(int position) {
        final byte id = mRemovedIds.get(position);
        HoodleManager.getInstance().onHoodleAdded(id);
    }

    /**
     * The index is captured at click time, and onDismiss runs only after the collapse animation
     * ends.
     */
    private void deleteCell(final View view, final int index) {
        final AnimationListener animListener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onDismiss(index);
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                viewHolder.needInflate = true;
                notifyDataSetChanged();
            }
        };

        collapse(view, animListener);
    }

    private void collapse(final View view, AnimationListener animListener) {
        // Measured once at the start, so every frame scales from the same starting height.
        final int initialHeight = view.getMeasuredHeight();

        Animation anim = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the row is hidden rather than left at height 0. Example: with
                // an initial height of 120, at 0.25 the height is 120 - 30 = 90 and alpha is 0.75.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    int calculatedHeight = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.getLayoutParams().height = calculatedHeight;
                    view.setAlpha(1 - interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        if (animListener != null) {
            anim.setAnimationListener(animListener);
        }
        anim.setDuration(ANIMATION_DURATION);
        view.startAnimation(anim);
    }

    private OnClickListener mAddBtnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final int viewId = v.getId();
            switch (viewId) {
                case R.id.add_action_layout:
                    // The tag was stored as an autoboxed int in getView, so the Integer cast
                    // holds.
                    final int position = (Integer) v.getTag(R.string.add_hoodle_position_key);
                    final View view = (View) v.getTag(R.string.add_hoodle_view_key);
                    deleteCell(view, position);
                    break;
            }
        }
    };

}
