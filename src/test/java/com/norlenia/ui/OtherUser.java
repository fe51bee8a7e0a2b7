package com.norlenia.ui;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.Scanner;

import javax.imageio.ImageIO;

/**
 * What another user's device does on the replacement server: takes a token, registers with a
 * name (and the email its token carries), uploads an avatar, looks a number up.
 */
public final class OtherUser {

    private final StubServer server;
    private final String number;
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
        tokenRequest.addProperty("xhhgsnk234get", number);
        tokenRequest.addProperty("skjskf234673df", "device-" + number);
        if (email != null) {
            tokenRequest.addProperty("nckdaf2985jdjf", email);
        }
        String token = JsonParser.parseString(send(server, "POST", "/users/auth/" + number + "/token", null,
                "application/json", tokenRequest.toString().getBytes(StandardCharsets.UTF_8)))
                .getAsJsonObject().get("token").getAsString();
        JsonObject profile = new JsonObject();
        profile.addProperty("first_name", firstName);
        profile.addProperty("last_name", lastName);
        profile.addProperty("country_code", "IR");
        send(server, "PUT", "/users/" + number, token, "application/json",
                profile.toString().getBytes(StandardCharsets.UTF_8));
        return new OtherUser(server, number, token);
    }

    /** Uploads a plain width x height PNG as the avatar, the way AvatarUploadService sends it. */
    public OtherUser uploadAvatar(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.RED.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        body.write(png.toByteArray());
        body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        send(server, "PUT", "/avatars/" + number + "/", token, "multipart/form-data; boundary=b0undary",
                body.toByteArray());
        return this;
    }

    /** What the server tells this user about a number (GET /users/{own}/contacts/{num}). */
    public JsonObject lookUp(String otherNumber) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/users/" + number
                + "/contacts/" + otherNumber).openConnection();
        connection.setRequestProperty("Authorization", token);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    private static String send(StubServer server, String method, String path, String token, String type,
            byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", type);
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        assertEquals(path, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
