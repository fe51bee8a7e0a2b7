package com.norlenia.ui.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.model.CountryModel;
import com.norlenia.model.loader.CountryLoader;
import com.norlenia.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Provide a list of type CountryModel types to client
 */
public class CountryListScreen extends BaseActivity {

	/** The list. Adapter */
	private CountryListAdapter _listAdapter;

	/** The _all countries. */
	private ListView _allCountries = null;

	/** Currently selected country code */
	private String countryCode = null;

	/** Search param. */
	private EditText mSearchBox = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//set content view as Country code list screen
		setContentView(R.layout.country_code_screen);

		//Initialize tool bar object and set
		setUpToolBar();

		//get country code from previous intent
		countryCode = getIntent().getStringExtra("country_code");

		/*
		 * Set List Adapter
		 */
		_listAdapter =
				new CountryListAdapter(this,//Activity context
						R.layout.country_code_list_item,//Resource layout for country list item
						R.id.itemTitle,//text view resource id
						CountryLoader.getCountriesList()); //Country list from loader

		_allCountries = (ListView)findViewById(R.id.country_list);

		/*
		 * Set List Adapter
		 */
		_allCountries.setAdapter(_listAdapter);

		/*
		 * on countries list item click listener
		 * Send selected country data as a result
		 */
		_allCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the filtered list, and getItem reads filteredData, so the
				// result matches the tapped row.
				setResult(RESULT_OK, getResultData(position));
				finish();
			}
		});

		mSearchBox = (EditText) findViewById(R.id.search_box);
		mSearchBox.setHintTextColor(getResources().getColor(R.color.phone_number_hint_color));
		mSearchBox.addTextChangedListener(filterTextWatcher);

	}

	/** Set Tool Bar for loading screen */
	private void setUpToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Country list item adapter implementation class
	 *
	 */
	public class CountryListAdapter extends ArrayAdapter<CountryModel> implements Filterable {

		/**
		 * View holder object
		 *
		 */
		private class ViewWrapper {
			TextView header;
			View headerDivider;
			TextView title;
			ImageView tickImage;
		} // ViewWrapper

		/** Layout inflater. */
		private LayoutInflater _inflater;

		private final Object mLock = new Object();
		private ArrayList<CountryModel> originalData;
		private ArrayList<CountryModel> filteredData;
		private ItemsFilter mFilter;

		public CountryListAdapter(Context context, int resource, int textViewResourceId, ArrayList<CountryModel> items) {
			super(context, resource, textViewResourceId, items);
			_inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Both fields start as the same list. Filtering only replaces filteredData with
			// another list; originalData is never modified here.
			this.filteredData = items;
			this.originalData = items;
		}

		@Override
		public long getItemId(int position) {
			// The id is the position in the current filtered list, so it changes whenever the
			// filter changes.
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return filteredData.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getItem(int)
		 */
		@Override
		public CountryModel getItem(int position) {
			return filteredData.get(position);
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getPosition(java.lang.Object)
		 */
		@Override
		public int getPosition(CountryModel item) {
			// Returns -1 when the item is not in the current filtered list.
			return filteredData.indexOf(item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewWrapper wrapper = null;
			CountryModel previousObj = null;

			/*
			 * create a new View item
			 */
			if(convertView == null){
				convertView = (ViewGroup) _inflater.inflate(R.layout.country_code_list_item, null);
				/*
				 * Create view holder object
				 */
				wrapper = new ViewWrapper();
				wrapper.header = (TextView) convertView.findViewById(R.id.itemHeader);
				wrapper.headerDivider = convertView.findViewById(R.id.itemHeaderDivider);
				wrapper.title = (TextView) convertView.findViewById(R.id.itemTitle);
				wrapper.tickImage = (ImageView) convertView.findViewById(R.id.itemTickImage);

				convertView.setTag(wrapper);
			}else{
				/*
				 * Get View holder object
				 */
				wrapper = (ViewWrapper) convertView.getTag();
			}
			/*
			 * Get current item
			 */
			CountryModel currentobj = getItem(position);
			// A row hides its header when its first character equals the previous row's. The
			// result is one header per run of equal initials. Names must be non-empty, or
			// substring(0,1) throws.
			if(position > 0 )
				previousObj = getItem(position-1);

			if((previousObj != null) && (currentobj.toString().substring(0,1).equals(previousObj.toString().substring(0,1)) )){
				wrapper.header.setVisibility(View.GONE);
				wrapper.headerDivider.setVisibility(View.GONE);
			}else {
				wrapper.header.setVisibility(View.VISIBLE);
				// The comparison uses the raw first character, but the header text is upper-cased
				// with Locale.US.
				wrapper.header.setText((currentobj.toString().substring(0,1)).toUpperCase(Locale.US));
				wrapper.headerDivider.setVisibility(View.VISIBLE);
			}

			/*
			 * Check selected country code available
			 */
			if((countryCode != null) && (countryCode.equals(currentobj.getCountryCode())) ) {
				// Both branches set the style and tick every time because recycled views keep
				// state from earlier rows.
				wrapper.title.setTextAppearance(getApplicationContext(), R.style.boldText);
				wrapper.tickImage.setVisibility(View.VISIBLE);
			} else{
				wrapper.title.setTextAppearance(getApplicationContext(), R.style.normalText);
				wrapper.tickImage.setVisibility(View.GONE);
			}

			// Set country name
			wrapper.title.setText(currentobj.toString());

			return convertView;
		}

		@Override
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new ItemsFilter();
			}
			return mFilter;
		}

		/**
		 * Search feature implementation class
		 */
		private class ItemsFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence searchString) {
				FilterResults contactSearchResults = new FilterResults();
				// Restores the full list if filteredData was left null.
				if (filteredData == null) {
					synchronized (mLock) {
						filteredData = originalData;
					}
				}

				//if search string is nul or empty then show full list
				if (searchString == null || searchString.length() == 0) {
					// An empty query returns the original list object itself, not a copy.
					synchronized (mLock) {
						contactSearchResults.values = originalData;
						contactSearchResults.count = originalData.size();
					}
				} else {
					//otherwise show only the countries containing the search string
					searchString = searchString.toString().toLowerCase(Locale.US);
					/*
					 * Create new list of filtered items
					 */
					int obejctCount = originalData.size();
					ArrayList<CountryModel> tempFilteredData = new ArrayList<CountryModel>(obejctCount);
					CountryModel country = null;
					for (int i = 0; i < obejctCount; i++) {
						country = originalData.get(i);
						//Check whether string present in CountryModel or not
						if (country.toString().toLowerCase(Locale.US).contains(searchString)) {
							tempFilteredData.add(country);
						}
					}
					contactSearchResults.values = tempFilteredData;
					contactSearchResults.count = tempFilteredData.size();
				}
				return contactSearchResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// performFiltering runs on a worker thread and this runs on the UI thread, so
				// filteredData is swapped only here.
				filteredData = (ArrayList<CountryModel>) results.values;
				// Zero matches invalidates the data set instead of just notifying a change.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}

	}

	/**
	 * Get Country Name, Code and Prefix data as intent extra data
	 * @param position - category item position
	 * @return Intent data
	 */
	private Intent getResultData(int position) {
		CountryModel countryModelObj = _listAdapter.getItem(position);
		Intent intent = new Intent();
		intent.putExtra("country_code", countryModelObj.getCountryCode());
		intent.putExtra("country_name", countryModelObj.getCountryName());
		intent.putExtra("country_prefix", countryModelObj.getCountryPrefix());
		return intent;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Refresh the list after a key press
		_listAdapter.notifyDataSetChanged();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Search text watcher object
	 *
	 * filter list based on search text update
	 *
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each keystroke queues a new filter pass; Filter delivers results through
			// publishResults.
			_listAdapter.getFilter().filter(s);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the watcher so no filtering is requested after destruction.
		mSearchBox.removeTextChangedListener(filterTextWatcher);
	}

}
