package com.norlenia.request.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.NameSearchContactModel;
import com.norlenia.model.NameSearchResponseList;
import com.norlenia.model.PBResponseNamedArrayList;
import com.norlenia.model.User;
import com.norlenia.request.RequestListener;
import com.norlenia.request.RequestParam;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
    private static final String BOB = "989120000002";
    private static final String CAROL = "989120000003"; // in both phonebooks, not registered
    private static final String DAN = "989120000004";   // only in Bob's phonebook

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        register(ANN, "Ann", "Lee", contact(1, "+" + BOB, "Bob", "Stone"), contact(2, "+" + CAROL, "Carol", "King"));
        register(BOB, "Bob", "Stone", contact(5, "+" + CAROL, "Carol", "King"), contact(6, "+" + DAN, "Dan", "Carrot"));

        User user = User.getInstance();
        user.setPhoneNumber("+" + ANN);
        user.setCountryCode("IR");
        user.setRegistered(true);
        user.setToken(null);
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

        new NameSearchRequestStrategy(param, true).requestDataOnNetwork(null);

        NameSearchResponseList list = (NameSearchResponseList) await(result);
        assertEquals(-1, list.getOffset());
        Map<String, NameSearchContactModel> found = list.getContactResultsHashMap();
        assertEquals(Arrays.asList("+" + CAROL, "+" + DAN), new ArrayList<>(found.keySet()));
        assertEquals("Carol", found.get("+" + CAROL).getFirstName());
        assertEquals(1, found.get("+" + CAROL).getLevel());
        assertEquals("Carrot", found.get("+" + DAN).getLastName());
        assertEquals(2, found.get("+" + DAN).getLevel());
    }

    @Test
    public void searchOverTheLimitEndsPagingAndShowsTheLimitMessage() throws Exception {
        server.setSearchLimits(0, 100);
        NameSearchResponseList earlier = new NameSearchResponseList();
        earlier.init();
        AtomicReference<Object> result = new AtomicReference<>();
        RequestParam param = new RequestParam.Builder("car", RequestParam.REQUEST_NAME_SEARCH_PB_NWK_FULL,
                listener(result)).build();

        new NameSearchRequestStrategy(param, true).requestDataOnNetwork(earlier);

        assertSame(earlier, await(result));
        assertEquals(-1, earlier.getOffset());
        assertTrue(earlier.getContactResultsHashMap().isEmpty());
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
                result.set(new AssertionError("request failed: " + responseObject));
            }
        };
    }

    /** The listener's answer; a failed request fails the test. */
    private static Object await(AtomicReference<Object> result) throws Exception {
        Object value = MainLooper.await("the name search", result::get);
        if (value instanceof AssertionError) {
            throw (AssertionError) value;
        }
        return value;
    }

    /** One contact as UploadService sends it: luid, guid, deltaType and category/value entries. */
    private static JsonObject contact(int luid, String number, String firstName, String lastName) {
        JsonArray entries = new JsonArray();
        entries.add(entry(1, number));
        entries.add(entry(3, firstName));
        entries.add(entry(4, lastName));
        JsonObject contact = new JsonObject();
        contact.addProperty("luid", luid);
        contact.addProperty("guid", 0);
        contact.addProperty("deltaType", 1);
        contact.add("entries", entries);
        return contact;
    }

    private static JsonObject entry(int category, String value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("category", category);
        entry.addProperty("value", value);
        return entry;
    }

    /** What another device does: takes a token, registers and uploads its phonebook. */
    private void register(String number, String firstName, String lastName, JsonObject... contacts)
            throws IOException {
        JsonObject tokenRequest = new JsonObject();
        tokenRequest.addProperty("xhhgsnk234get", number);
        tokenRequest.addProperty("skjskf234673df", "device-" + number);
        String token = send("POST", "/users/auth/" + number + "/token", null, tokenRequest.toString())
                .get("token").getAsString();

        JsonObject profile = new JsonObject();
        profile.addProperty("first_name", firstName);
        profile.addProperty("last_name", lastName);
        profile.addProperty("country_code", "IR");
        send("PUT", "/users/" + number, token, profile.toString());

        JsonArray list = new JsonArray();
        for (JsonObject contact : contacts) {
            list.add(contact);
        }
        JsonObject phonebook = new JsonObject();
        phonebook.add("contact_entry", list);
        JsonObject reply = send("PUT", "/users/" + number + "/phonebook", token, phonebook.toString());
        PBResponseNamedArrayList pairs = new Gson().fromJson(reply, PBResponseNamedArrayList.class);
        assertEquals(contacts.length, pairs.getList().size());
        assertTrue(pairs.getList().get(0).getGuid() > 0);
    }

    private JsonObject send(String method, String path, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(path, 200, connection.getResponseCode());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, read);
            }
        }
        return JsonParser.parseString(reply.toString("UTF-8")).getAsJsonObject();
    }
}
