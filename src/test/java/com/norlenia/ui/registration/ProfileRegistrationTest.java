/*
 * Exercises the profile form's Done against a stub server in four cases. A full registration uses
 * an avatar picked from the gallery and cropped; the others are an email already held by another
 * number, a dropped connection and an empty first name. setUp starts a new server and resets the
 * shared User to an unregistered number with no token, and tearDown stops the server. openForm
 * builds the form with launch_type 0, and submit fills the names, email and gender and presses
 * Done. Outcomes are read from app_state, the User, started intents, toasts and what the server
 * recorded.
 */
package com.norlenia.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norlenia.App;
import com.norlenia.R;
import com.norlenia.ServerSetup;
import com.norlenia.model.User;
import com.norlenia.storage.HellowPreferences;
import com.norlenia.stubserver.StubServer;
import com.norlenia.ui.AppMainActivity;
import com.norlenia.ui.OtherUser;
import com.norlenia.utils.Constants;
import com.norlenia.ui.MainLooper;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/**
 * The profile form's Done registers the user with the replacement server (PUT /users/{no})
 * through RequestController, RegistrationService and the server token.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileRegistrationTest {

    /**
     * Started fresh in setUp for every test and stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSetup.pointAppAtNewServer();
        shadowOf(App.getInstance()).grantPermissions(Constants.PERMISSIONS_LOGS);
        User user = User.getInstance();
        // The number is stored with its + here; after registration getPhoneNumber returns
        // 15550100, without the +.
        user.setPhoneNumber("+15550100");
        user.setCountryCode("US");
        user.setRegistered(false);
        // Unregistered with no token is the state the form starts from before a first
        // registration.
        user.setToken(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void doneRegistersAndOpensTheHomeScreen() throws Exception {
        RegistrationProfileScreen screen = openForm();

        // The avatar: gallery, then the crop screen, then shown on the form.
        shadowOf(App.getInstance()).grantPermissions(Constants.PERMISSION_CAMERA_N_STORAGE);
        screen.findViewById(R.id.user_avatar).performClick();
        // Idling lets the chooser dialog show. The next line picks list item 1, and the intent it
        // starts is read as the gallery request.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        // A real 300 by 200 PNG is written to the cache so the crop screen has an image to decode;
        // native graphics mode makes Bitmap.compress write actual pixels.
        File picture = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's result carries the file's URI, and the form answers it by starting the
        // crop screen.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent cropIntent = shadowOf(screen).getNextStartedActivity();
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The crop button is found by its position under the content view: the second child of the
        // root's second child. Clicking it sets the crop activity's result.
        ViewGroup cropRoot = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) cropRoot.getChildAt(1)).getChildAt(1).performClick();
        // The crop activity's own result code and data are handed back to the form as if it had
        // finished.
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // A TRUE tag on the avatar view marks that a picture was set from the crop.
        assertEquals(Boolean.TRUE, screen.findViewById(R.id.user_avatar).getTag());

        submit(screen, "ann@example.com");

        // the screen finishes after it saved the state and opened the home screen
        MainLooper.runUntil("the registration", () -> screen.isFinishing());
        // app_state 3 marks registration as done, one past the 2 that the form opens with.
        assertEquals(3, HellowPreferences.getInt("app_state"));
        assertTrue(User.getInstance().isRegistered());
        assertEquals("15550100", User.getInstance().getPhoneNumber());
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppMainActivity.class.getName(), home.getComponent().getClassName());
        // This extra tells the home screen that it was opened straight from registration.
        assertTrue(home.getBooleanExtra("IS_FROM_REGISTRATION", false));
        // The avatar upload finishes after the form does, so it is awaited on its own.
        MainLooper.runUntil("the avatar upload", () -> server.hasAvatar("15550100"));
    }

    @Test
    public void emailTakenByAnotherNumberOffersTheEmailUpdate() throws Exception {
        // another number registers first with the same email
        OtherUser.register(server, "15550199", "Bea", "", "ann@example.com");

        RegistrationProfileScreen screen = submit(openForm(), "ann@example.com");

        // The taken email brings up a dialog tagged new_email_dialog, and app_state stays at 2
        // until the user answers it.
        MainLooper.runUntil("the email dialog", () -> screen.getFragmentManager().findFragmentByTag("new_email_dialog") != null);
        assertEquals(2, HellowPreferences.getInt("app_state"));

        // Yes moves the email to this number, and the registration goes through.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.runUntil("the registration", () -> screen.isFinishing());
        assertEquals(3, HellowPreferences.getInt("app_state"));
    }

    @Test
    public void aConnectionFailureTellsTheUserTheRegistrationFailed() throws Exception {
        RegistrationProfileScreen screen = openForm();
        // Stopping the server before Done makes the registration request fail to connect.
        server.stop();

        submit(screen, "ann@example.com");

        String failed = screen.getString(R.string.registration_failed);
        MainLooper.runUntil("the failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // A count of one shows that the failure is reported by a single toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void anEmptyFirstNameIsRefused() {
        RegistrationProfileScreen screen = openForm();
        ((EditText) screen.findViewById(R.id.first_name)).setText("");
        ((EditText) screen.findViewById(R.id.last_name)).setText("Lee");
        screen.findViewById(R.id.gender_female).performClick();
        screen.findViewById(R.id.profile_done_button).performClick();
        // Idling the main looper lets the validation toast show before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.invalid_first_name), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    private static RegistrationProfileScreen openForm() {
        // launch_type 0 opens the form for a first registration, as the launcher does after
        // verification.
        return Robolectric.buildActivity(RegistrationProfileScreen.class,
                new Intent(App.getInstance(), RegistrationProfileScreen.class).putExtra("launch_type", 0))
                .setup().get();
    }

    /**
     * Fills the same names and gender each time, so only the email differs between tests; returns
     * the screen so calls can be chained.
     */
    private static RegistrationProfileScreen submit(RegistrationProfileScreen screen, String email) {
        ((EditText) screen.findViewById(R.id.first_name)).setText("Ann");
        ((EditText) screen.findViewById(R.id.last_name)).setText("Lee");
        ((EditText) screen.findViewById(R.id.email_address)).setText(email);
        screen.findViewById(R.id.gender_female).performClick();
        screen.findViewById(R.id.profile_done_button).performClick();
        return screen;
    }

}
