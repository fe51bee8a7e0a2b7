/*
 * Screen listing blocked numbers, shown through BlockListAdapter over a cursor from
 * BlockContactDaoImpl. The cursor is fetched again on every resume and whenever the local
 * refresh-block-list broadcast arrives, which the adapter sends after an unblock. The floating
 * button offers two ways to add a number: typing one into AddNumberDialogFragment, or picking a
 * contact from the phone book. A picked contact's number, name and phone-book flag then go to
 * BlockReasonDialogFragment.
 */
package com.norlenia.ui.block;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.norlenia.R;
import com.norlenia.storage.block.BlockContactDaoImpl;
import com.norlenia.ui.BaseActivity;
import com.norlenia.ui.common.CustomDialogFragment;
import com.norlenia.ui.common.DividerItemDecoration;
import com.norlenia.ui.common.ExtendedLinearLayoutManager;
import com.norlenia.ui.settings.AddNumberDialogFragment;
import com.norlenia.ui.settings.BlockReasonDialogFragment;
import com.norlenia.utils.IntentFactory;

public class BlockListScreen extends BaseActivity {
    private RecyclerView mRecyclerView;
    private BlockListAdapter mBlockListAdapter;

    /**
     * Reloads the list from a fresh cursor when the refresh broadcast arrives. The reload is
     * posted to the UI thread because swapCursor changes views and notifies the adapter.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBlockListAdapter.swapCursor(new BlockContactDaoImpl().fetchCursor());
            }
            });
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_block_list);
        setUpToolBar();

        mRecyclerView = (RecyclerView) findViewById(R.id.blocklist_recyclerview);
        mRecyclerView.setLayoutManager(new ExtendedLinearLayoutManager(this));

        final DividerItemDecoration decoration = new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL, getResources().getDimensionPixelOffset(R.dimen.phonebook_recyclerview_padding_left),
                        getResources().getDimensionPixelOffset(R.dimen.phonebook_recyclerview_padding_right));

        mRecyclerView.addItemDecoration(decoration);
        // A fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // it can skip re-measuring on every update.
        mRecyclerView.setHasFixedSize(true);


        View emptyView = findViewById(R.id.emptyView);

        // The adapter starts without a cursor and shows nothing until onResume supplies the first
        // one.
        mBlockListAdapter = new BlockListAdapter(this,emptyView);
        mRecyclerView.setAdapter(mBlockListAdapter);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAddBlockOptionDialog();
            }
        });
    }

    private void setUpToolBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
    }


    /**
     * The dialog reports the index of the chosen item from add_to_block_list_items. Index 0 opens
     * manual number entry; index 1 opens the phone book in picker mode with request code 1, whose
     * result onActivityResult handles.
     */
    private void launchAddBlockOptionDialog(){
        CustomDialogFragment newFragment = CustomDialogFragment.newInstance();
        newFragment.setItemsId(R.array.add_to_block_list_items);

        newFragment.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        AddNumberDialogFragment numberFragment = new AddNumberDialogFragment();
                        numberFragment.show(getFragmentManager(), "new_dialog");
                        break;
                    case 1:
                        Intent intenet = IntentFactory.getPhonebookScreenIntent(BlockListScreen.this);
                        intenet.putExtra("isPickerAction", true);
                        startActivityForResult(intenet, 1);
                        break;
                    default:
                        break;

                }
            }
        });

        newFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 are handled the same way: the returned number, name and phone-book
        // flag open BlockReasonDialogFragment. A cancelled result shows nothing.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                boolean isPhoneBookContact= data.getBooleanExtra("isPhoneBookContact", false);
                String displayName= data.getStringExtra("name");
                String phoneNumber= data.getStringExtra("number");
                BlockReasonDialogFragment reasonDialogFragment= BlockReasonDialogFragment.newInstance(phoneNumber,displayName,isPhoneBookContact);
                reasonDialogFragment.show(getFragmentManager(), "new_dialog");
            }
        }
        else if (requestCode == 2) {
            if(resultCode == RESULT_OK){
                boolean isPhoneBookContact= data.getBooleanExtra("isPhoneBookContact", false);
                String displayName= data.getStringExtra("name");
                String phoneNumber= data.getStringExtra("number");
                BlockReasonDialogFragment reasonDialogFragment= BlockReasonDialogFragment.newInstance(phoneNumber, displayName, isPhoneBookContact);
                reasonDialogFragment.show(getFragmentManager(), "new_dialog");
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens for the action that the adapter broadcasts after a successful unblock.
        IntentFilter intentFilter = new IntentFilter("com.norlenia.action.refreshblocklist");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh cursor on each resume picks up changes made while the screen was in the
        // background; swapCursor closes the cursor it replaces.
        mBlockListAdapter.swapCursor(new BlockContactDaoImpl().fetchCursor());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button finishes the activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



}
