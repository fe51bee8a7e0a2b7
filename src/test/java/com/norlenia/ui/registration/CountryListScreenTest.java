/*
 * Drives the country picker from the phone-number registration screen with IN chosen beforehand.
 * It checks every row: names in order, a header only on the first row of each starting letter, and
 * a tick only on India. It then types a filter, picks Indonesia and checks the result extras.
 * Last, it feeds that result back so the number screen's label and the user's country code change.
 */
package com.norlenia.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.model.User;
import com.norlenia.utils.IntentFactory;
import com.norlenia.ui.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountryListScreenTest {

    private static String text(View row, int id) {
        // Throws if the row lacks the view or the view is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsCountriesUnderLetterHeadersFiltersAndReturnsThePick() throws Exception {
        // India was picked before; the phone number screen opens the picker with it.
        User.getInstance().setCountryCode("IN");
        PNVRegistrationScreen numberScreen = Robolectric.buildActivity(PNVRegistrationScreen.class,
                IntentFactory.getPNVScreenIntent(App.getInstance())).setup().get();
        // The picker intent is used both to build the picker and later, in receiveResult, to match
        // the result to this request.
        numberScreen.findViewById(R.id.country_code_drop_down).performClick();
        Intent pickerIntent = shadowOf(numberScreen).getNextStartedActivity();
        CountryListScreen picker = Robolectric.buildActivity(CountryListScreen.class, pickerIntent).setup().get();

        ListView list = (ListView) picker.findViewById(R.id.country_list);
        ListAdapter adapter = list.getAdapter();
        // A lower bound instead of an exact count, so the test fails on a truncated list without
        // pinning the full list size.
        assertTrue(adapter.getCount() > 200);
        boolean sawIndia = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String name = text(row, R.id.itemTitle);
            boolean newLetter = i == 0
                    || name.charAt(0) != adapter.getItem(i - 1).toString().charAt(0);
            if (i > 0) {
                // A plain String comparison, case-sensitive, so each item must be no greater than
                // the next in raw string order.
                assertTrue(adapter.getItem(i - 1).toString().compareTo(name) <= 0);
            }
            assertEquals(newLetter ? View.VISIBLE : View.GONE, row.findViewById(R.id.itemHeader).getVisibility());
            if (newLetter) {
                assertEquals(name.substring(0, 1).toUpperCase(), text(row, R.id.itemHeader));
            }
            boolean india = name.equals("India (+91)");
            sawIndia |= india;
            // Only the row whose text is exactly "India (+91)" may show the tick. sawIndia makes
            // sure that row exists at all.
            assertEquals(india ? View.VISIBLE : View.GONE, row.findViewById(R.id.itemTickImage).getVisibility());
        }
        assertTrue(sawIndia);

        ((EditText) picker.findViewById(R.id.search_box)).setText("indone");
        // The filter result posts asynchronously, so the looper is pumped until "indone" narrows
        // the list to one row.
        MainLooper.runUntil("the filter to leave one row", () -> adapter.getCount() == 1);
        assertEquals("Indonesia (+62)", adapter.getItem(0).toString());
        list.performItemClick(adapter.getView(0, null, list), 0, 0);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The name comes without its prefix, and the prefix comes as an int. A missing prefix
        // extra would read as the default 0 and fail against 62.
        assertEquals("ID", result.getStringExtra("country_code"));
        assertEquals("Indonesia", result.getStringExtra("country_name"));
        assertEquals(62, result.getIntExtra("country_prefix", 0));

        // Sends the result back to the number screen. Its drop-down is expected to show "Indonesia
        // (+62)", and the user's code to change from IN to ID.
        shadowOf(numberScreen).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        assertEquals("Indonesia (+62)", text(numberScreen.getWindow().getDecorView(), R.id.country_code_drop_down));
        assertEquals("ID", User.getInstance().getCountryCode());
    }
}
