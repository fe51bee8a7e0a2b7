/*
 * Acts as a second device talking HTTP directly to a StubServer, so tests can put other users'
 * data on the server next to the app under test. register gets a token and sets the profile, and
 * the returned object carries the number and token into every later call; locate, uploadAvatar,
 * block and uploadPhonebook return this so that calls can be chained. Writes go through send,
 * which fails the test on any status other than 200, while lookUp treats 404 as an empty answer.
 * Bodies are built with Gson and the JDK's image and URL classes.
 */
package com.norlenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlenia.model.PBResponseNamedArrayList;
import com.norlenia.stubserver.StubServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

/**
 * What another user's device does on the replacement server: takes a token, registers with a
 * name (and the email its token carries), uploads an avatar, looks a number up.
 */
public final class OtherUser {

    private final StubServer server;
    private final String number;
    /**
     * The token from register, sent as the Authorization header on each later request.
     */
    private final String token;

    private OtherUser(StubServer server, String number, String token) {
        this.server = server;
        this.number = number;
        this.token = token;
    }

    /** number without "+"; email may be null. */
    public static OtherUser register(StubServer server, String number, String firstName, String lastName,
            String email) throws IOException {
        JsonObject tokenRequest = new JsonObject();
        // The token request carries the number, a device id derived from it, and the email only
        // when one is given, each under its own key.
        tokenRequest.addProperty("xhhgsnk234get", number);
        tokenRequest.addProperty("skjskf234673df", "device-" + number);
        if (email != null) {
            tokenRequest.addProperty("nckdaf2985jdjf", email);
        }
        // The token is read from the reply's token field and then authorizes the profile PUT that
        // follows.
        String token = JsonParser.parseString(send(server, "POST", "/users/auth/" + number + "/token", null,
                "application/json", tokenRequest.toString().getBytes(StandardCharsets.UTF_8)))
                .getAsJsonObject().get("token").getAsString();
        JsonObject profile = new JsonObject();
        profile.addProperty("first_name", firstName);
        profile.addProperty("last_name", lastName);
        // Every user registered here gets country code IR.
        profile.addProperty("country_code", "IR");
        send(server, "PUT", "/users/" + number, token, "application/json",
                profile.toString().getBytes(StandardCharsets.UTF_8));
        return new OtherUser(server, number, token);
    }

    /** Sets the city that the server gives with this user's details. */
    public OtherUser locate(String city) throws IOException {
        JsonObject profile = new JsonObject();
        profile.addProperty("location", city);
        send(server, "PUT", "/users/" + number, token, "application/json",
                profile.toString().getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Uploads a plain width x height PNG as the avatar, the way AvatarUploadService sends it. */
    public OtherUser uploadAvatar(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A single red pixel at the origin; the rest of the image stays black.
        image.setRGB(0, 0, Color.RED.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is written by hand as one part named file: header lines in
        // ISO-8859-1, the raw PNG bytes, then a closing boundary that must match the boundary in
        // the Content-Type below.
        body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        body.write(png.toByteArray());
        body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        send(server, "PUT", "/avatars/" + number + "/", token, "multipart/form-data; boundary=b0undary",
                body.toByteArray());
        return this;
    }

    /** Blocks a number the way BlockingService does (PUT /users/{own}/blocklist/{num}). */
    public OtherUser block(String otherNumber) throws IOException {
        // The form body is empty; the blocked number is carried only in the path.
        send(server, "PUT", "/users/" + number + "/blocklist/" + otherNumber, token,
                "application/x-www-form-urlencoded", new byte[0]);
        return this;
    }

    /**
     * Uploads a phonebook the way UploadService's first sync sends it (PUT /users/{no}/phonebook):
     * first name, last name, number, first name, ...
     */
    public OtherUser uploadPhonebook(String... firstLastNumber) throws IOException {
        JsonArray contacts = new JsonArray();
        // Arguments come in threes, and each group becomes a contact with category 1 for the
        // number, 3 for the first name and 4 for the last name; ("Ann","Lee","+155501") gives luid
        // 1 with those three entries.
        for (int i = 0; i < firstLastNumber.length; i += 3) {
            JsonArray entries = new JsonArray();
            entries.add(entry(1, firstLastNumber[i + 2]));
            entries.add(entry(3, firstLastNumber[i]));
            entries.add(entry(4, firstLastNumber[i + 1]));
            JsonObject contact = new JsonObject();
            // luid counts the contacts from 1, and every contact is sent with guid 0 and deltaType
            // 1.
            contact.addProperty("luid", i / 3 + 1);
            contact.addProperty("guid", 0);
            contact.addProperty("deltaType", 1);
            contact.add("entries", entries);
            contacts.add(contact);
        }
        JsonObject phonebook = new JsonObject();
        phonebook.add("contact_entry", contacts);
        String reply = send(server, "PUT", "/users/" + number + "/phonebook", token, "application/json",
                phonebook.toString().getBytes(StandardCharsets.UTF_8));
        // Each contact is answered with its luid and the server's guid.
        PBResponseNamedArrayList pairs = new Gson().fromJson(reply, PBResponseNamedArrayList.class);
        // The reply must hold one pair per contact sent, and the first pair must have a positive
        // guid.
        assertEquals(contacts.size(), pairs.getList().size());
        assertTrue(pairs.getList().get(0).getGuid() > 0);
        return this;
    }

    private static JsonObject entry(int category, String value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("category", category);
        entry.addProperty("value", value);
        return entry;
    }

    /**
     * What the server tells this user about a number (GET /users/{own}/contacts/{num}); empty while
     * the server knows nothing of it (404).
     */
    public JsonObject lookUp(String otherNumber) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/users/" + number
                + "/contacts/" + otherNumber).openConnection();
        connection.setRequestProperty("Authorization", token);
        // getResponseCode sends the request; a 404 returns an empty object instead of failing, and
        // any other status except 200 fails.
        if (connection.getResponseCode() == 404) {
            return new JsonObject();
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes Scanner return the whole body as a single token.
            return JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** How many users block the number, as the server tells this user. */
    public int blockCount(String otherNumber) throws IOException {
        JsonObject seen = lookUp(otherNumber);
        // A missing blockCount field, including the empty answer to a 404, counts as zero.
        return seen.has("blockCount") ? seen.get("blockCount").getAsInt() : 0;
    }

    /** This user's block list on the server (GET /users/{own}/blocklist). */
    public List<String> blockList() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/users/" + number
                + "/blocklist").openConnection();
        connection.setRequestProperty("Authorization", token);
        assertEquals(200, connection.getResponseCode());
        List<String> numbers = new ArrayList<>();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // Each entry of the reply's blocked_phone_numbers array is added to the list as a
            // string.
            for (JsonElement blocked : JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject()
                    .getAsJsonArray("blocked_phone_numbers")) {
                numbers.add(blocked.getAsString());
            }
        }
        return numbers;
    }

    private static String send(StubServer server, String method, String path, String token, String type,
            byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", type);
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        // setDoOutput is set for every method, so even the block request sends its zero-length
        // body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // The path is used as the assert message, so a failure names the request that failed.
        assertEquals(path, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
