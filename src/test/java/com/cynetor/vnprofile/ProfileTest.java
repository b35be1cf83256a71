/*
 * From the start: the profile home, the profile picture, my info.
 */
package com.cynetor.vnprofile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cynetor.venue.Wait;
import com.cynetor.vncore.data.Settings;
import com.cynetor.vnprofile.ui.profile.ProfileHomeWidgetsPanel;
import com.cynetor.vnprofile.ui.profile.ProfileInfoPanel;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Each test runs under Robolectric with ProfileSteps as its rule, so it begins on the profile
 * tab's home panel with the sign-in hosts already pointed at the test server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public final ProfileSteps app = new ProfileSteps();

    @Test
    public void profileHomeShowsToutAndEntries() {
        // Only this text is waited for; the next three are checked once, right after it appears,
        // so all four must be on the home panel at the same time.
        app.waitShows("Complete your profile");
        assertTrue(app.shows("My info"));
        assertTrue(app.shows("Accounts"));
        assertTrue(app.shows("Guest services"));
    }

    @Test
    public void pickedPictureIsKeptAndShown() throws Exception {
        app.tap("profile_picture");
        // Robolectric records the started activity instead of launching it; the pick request
        // itself travels inside its EXTRA_INTENT extra, which the next lines check for an image
        // pick.
        ShadowActivity.IntentForResult picker = app.shadow().getNextStartedActivityForResult();
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The gallery's part: a picture the user picked, handed back as the picker's result.
        File picked = new File(app.activity().getCacheDir(), "gallery.png");
        // A 40 by 40 bitmap filled with one colour, written as a PNG at quality 100, gives the
        // picker a real file whose bytes can be compared after the app keeps it.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered against the same request intent the app started, with the file's
        // uri as data; the pause and resume then run the lifecycle the app goes through when it
        // comes back from the gallery.
        app.shadow().receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        app.start.controller.pause().resume();

        // The kept path must be "profile_picture" in the files dir, and equal bytes show the app
        // copied the picked file there rather than keeping a path to the cache file.
        String kept = Settings.getInstance().getProfilePic();
        assertEquals(new File(app.activity().getFilesDir(), "profile_picture").getPath(), kept);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(kept).toPath()));
        // found again each time: a config refresh rebuilds the panel's widgets
        Wait.until(() -> {
            ProfileHomeWidgetsPanel.ProfilePictureWidget shown = app.find(ProfileHomeWidgetsPanel.ProfilePictureWidget.class);
            return shown != null && shown.hasSetPicture;
        });
    }

    @Test
    public void myInfoIsSavedOnTheServer() {
        // Fields are filled by the order in which walk finds the panel's EditTexts: 0, 1, 3 and 4,
        // leaving 2 as it is, so reordering the panel's fields breaks these lines.
        app.tap("profile_info");
        ProfileInfoPanel info = app.waitFor(ProfileInfoPanel.class);
        app.type(info, 0, "Ada");
        app.type(info, 1, "Lovelace");
        app.type(info, 3, "ada@mail.example");
        app.type(info, 4, "F");
        // Save returns to the home panel, which shows first and last name joined by a space; the
        // server's info record stores that joined string as name.
        app.tapText("Save");

        app.waitFor(ProfileHomeWidgetsPanel.class);
        app.waitShows("Ada Lovelace");
        JsonObject stored = app.serverUser().getAsJsonObject("info");
        assertEquals("Ada Lovelace", stored.get("name").getAsString());
        assertEquals("ada@mail.example", stored.get("email").getAsString());
    }
}
