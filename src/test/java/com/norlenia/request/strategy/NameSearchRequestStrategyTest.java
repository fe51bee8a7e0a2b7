/*
 * Points the app at a fresh stub server, registers Ann and Bob and uploads their phonebooks
 * through OtherUser, then sets the app up as Ann. NameSearchRequestStrategy then searches, and its
 * RequestListener stores either the response or an AssertionError in an AtomicReference. await
 * runs the main looper until that reference is filled and rethrows a stored error, so a failed
 * request fails the test.
 */
package com.norlenia.request.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.NameSearchContactModel;
import com.norlenia.model.NameSearchResponseList;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.MainLooper;
import com.norlenia.ui.OtherUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Name search against the replacement server: two users registered and uploaded their phonebooks
 * (as their own devices would), then the app, as the first user, searches through the strategy.
 */
@RunWith(RobolectricTestRunner.class)
public class NameSearchRequestStrategyTest {

    private static final String ANN = "989120000001";   // the app's user
    /**
     * Numbers are stored without "+". Registration takes them bare, while phonebook entries and
     * result keys carry the "+".
     */
    private static final String BOB = "989120000002";
    private static final String CAROL = "989120000003"; // in both phonebooks, not registered
    private static final String DAN = "989120000004";   // only in Bob's phonebook

    /**
     * A new server is started for each test and stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        // Ann's phonebook holds Bob and Carol, and Bob's holds Carol and Dan. The query "car"
        // therefore matches Carol by first name and Dan through his last name, Carrot.
        OtherUser.register(server, ANN, "Ann", "Lee", null)
                .uploadPhonebook("Bob", "Stone", "+" + BOB, "Carol", "King", "+" + CAROL);
        OtherUser.register(server, BOB, "Bob", "Stone", null)
                .uploadPhonebook("Carol", "King", "+" + CAROL, "Dan", "Carrot", "+" + DAN);
        // Makes Ann, in country IR, the app's own registered user, so the search runs as her.
        ServerSetup.registeredUser("+" + ANN, "IR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchFindsPhonebookNamesWithTheirLevels() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        RequestParam param = new RequestParam.Builder("car", RequestParam.REQUEST_NAME_SEARCH_PB_NWK_FULL,
                listener(result)).build();

        // null means there is no earlier result list to extend.
        new NameSearchRequestStrategy(param, true).requestDataOnNetwork(null);

        NameSearchResponseList list = (NameSearchResponseList) await(result);
        // −1 is the offset the tests expect once no further page is to be fetched.
        assertEquals(-1, list.getOffset());
        Map<String, NameSearchContactModel> found = list.getContactResultsHashMap();
        // The keys must come back in this order, Carol then Dan. Carol is level 1 because she is
        // in Ann's own phonebook; Dan is level 2 because he is reached only through Bob's.
        assertEquals(Arrays.asList("+" + CAROL, "+" + DAN), new ArrayList<>(found.keySet()));
        assertEquals("Carol", found.get("+" + CAROL).getFirstName());
        assertEquals(1, found.get("+" + CAROL).getLevel());
        assertEquals("Carrot", found.get("+" + DAN).getLastName());
        assertEquals(2, found.get("+" + DAN).getLevel());
    }

    @Test
    public void searchOverTheLimitEndsPagingAndShowsTheLimitMessage() throws Exception {
        // The limits set here put this search over the server's allowance.
        server.setSearchLimits(0, 100);
        NameSearchResponseList earlier = new NameSearchResponseList();
        earlier.init();
        AtomicReference<Object> result = new AtomicReference<>();
        RequestParam param = new RequestParam.Builder("car", RequestParam.REQUEST_NAME_SEARCH_PB_NWK_FULL,
                listener(result)).build();

        // An earlier list is passed in, and on the limit error the strategy hands that same object
        // back, with paging ended and no results added.
        new NameSearchRequestStrategy(param, true).requestDataOnNetwork(earlier);

        assertSame(earlier, await(result));
        assertEquals(-1, earlier.getOffset());
        assertTrue(earlier.getContactResultsHashMap().isEmpty());
        // The limit message is shown as a toast through the main looper, so the looper is idled
        // before the latest toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals(App.getInstance().getString(R.string.err_name_search_limit_exceed),
                String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    private static RequestListener<Object> listener(final AtomicReference<Object> result) {
        return new RequestListener<Object>() {
            @Override
            public void onRequestComplete(Object responseObject) {
                result.set(responseObject);
            }

            @Override
            public void onResponseError(Object responseObject) {
                // Errors are wrapped in an AssertionError that carries the response, so await can
                // tell them apart from a successful result.
                result.set(new AssertionError("request failed: " + responseObject));
            }
        };
    }

    /** The listener's answer; a failed request fails the test. */
    private static Object await(AtomicReference<Object> result) throws Exception {
        // MainLooper.await is given a label and result::get, and its result is checked for a
        // wrapped error before being returned.
        Object value = MainLooper.await("the name search", result::get);
        if (value instanceof AssertionError) {
            throw (AssertionError) value;
        }
        return value;
    }
}
