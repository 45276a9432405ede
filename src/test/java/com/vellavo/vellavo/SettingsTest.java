/*
 * These Robolectric tests drive the settings screens the way a user would: picking a profile
 * picture, renaming, changing the number, backing up, switching dark mode and opening the extra
 * settings screen. Each screen is reached through open, which taps a view, checks that the intent
 * it started names the expected activity and then builds that activity from the same intent. Every
 * test first writes the signed-up cache files through the base class. It then checks the results
 * in the cache files, the views, the shared Firebase database and storage. Uploads run off the
 * main thread, so their results are polled with waitFor instead of a single idle.
 */
package com.vellavo.vellavo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.StorageReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes Bitmap compress, decode and getPixel work on real pixels, and the
 * Config swaps the RealMedia shadow in for every test of this class.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SettingsTest.RealMedia.class)
public class SettingsTest extends VellavoTestBase {
    /**
     * A colour that a blank or default image would not have, so a matching centre pixel proves the
     * picked picture is the one on screen.
     */
    static final int GREEN = Color.rgb(10, 200, 30);
    /**
     * Its last segment is MY_NUMBER without the plus sign, written out by hand, so it must change
     * together with MY_NUMBER.
     */
    static final String PICTURES = "Vellavo/919876543210";
    /**
     * The segments after Number repeat pieces of MY_NUMBER, so this path must be kept in step with
     * it; SignUpTest.NODE builds the same path.
     */
    static final String MY_NODE = "Database/Number/+91/9/98765/" + MY_NUMBER;

    /** Robolectric's MediaStore answers any picture with a blank one; this reads the picked one, as Android does. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The resolver serves whatever pickPicture registered for the URI, and
            // try-with-resources closes the stream even when decoding fails.
            try (InputStream in = resolver.openInputStream(uri)) {
                // Returns null when the bytes are not a decodable image, which the settings screen
                // then receives as its bitmap.
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Taps the view and starts the activity the tap asked for, which must be the expected one. */
    <T extends Activity> T open(Activity from, int viewId, Class<T> expected) {
        return open(from, from.findViewById(viewId), expected);
    }

    <T extends Activity> T open(Activity from, View tapped, Class<T> expected) {
        // The click must start the activity synchronously; otherwise getNextStartedActivity
        // returns null and the next line fails with a NullPointerException rather than an
        // assertion message.
        tapped.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building from the captured intent hands its extras to the new activity, and setup runs
        // it through create, start and resume.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    SettingsActivity openSettings() {
        // Settings is reached only by tapping settingsi on the chat list, so a fresh MainActivity
        // is built first.
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.settingsi, SettingsActivity.class);
    }

    /**
     * Returns the centre pixel of the circledp image, or 0 when its drawable is not a
     * BitmapDrawable or has no bitmap; 0 never equals GREEN. The picture is one flat colour, so
     * the centre pixel stands for all of it.
     */
    static int shown(View in) {
        Drawable d = ((ImageView) in.findViewById(R.id.circledp)).getDrawable();
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
    /** Opens Settings with an empty picture folder, taps the picture and picks a green one from a gallery. */
    SettingsActivity pickPicture() {
        // Storage keeps files between tests, so earlier pictures are deleted to let the later
        // listing count only what this test uploads.
        for (StorageReference old : storage(PICTURES).listAll().getResult().getItems()) old.delete();
        SettingsActivity settings = openSettings();
        // An 8 by 6 bitmap filled with GREEN and encoded as lossless PNG decodes back to exactly
        // GREEN.
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        picture.eraseColor(GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://com.example.gallery/picked/7");
        // The supplier makes a new stream on every open, so the app can read the picked picture
        // more than once.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        settings.findViewById(R.id.circledp).performClick();
        // The tap must start a chooser for a result; the result is then fed back with RESULT_OK
        // and the picked URI as data, as a gallery would return it.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        return settings;
    }

    @Test
    public void pictureChangedInSettingsShowsThereInTheChatListAndOnTheChatScreen() throws Exception {
        signedUp();
        SettingsActivity settings = pickPicture();
        assertEquals("Asha Rao", ((TextView) settings.findViewById(R.id.name)).getText().toString());
        assertEquals(MY_NUMBER, ((TextView) settings.findViewById(R.id.phone)).getText().toString());
        // The expected file name is the digits of MY_NUMBER followed by the picture count, here 0;
        // the next test shows a count of 3 giving the name ending in 4.
        waitFor(() -> storage(PICTURES + "/9198765432100.png").getBytes(1 << 20).isSuccessful());
        assertEquals(GREEN, shown(settings.getWindow().getDecorView()));
        // A second Settings screen must show the picture too, so it has to be loaded again and not
        // only kept by the first activity; idle lets that load finish.
        settings = openSettings();
        idle();
        assertEquals(GREEN, shown(settings.getWindow().getDecorView()));

        // Another user whose chat list holds this number sees the picture in the row and on the chat screen.
        write("MyNumber", "Number", "+918887776665");
        // This makes the device belong to another number whose chat list holds MY_NUMBER, with one
        // clist entry for it in the field layout the chat list reads.
        write("chatorder", "chatlist", MY_NUMBER);
        write("clist", MY_NUMBER, "hello\u236d10:00\u236d#\u236d#\u236d2024-01-01 10:00:00\u236d#\u236d#\u236d#\u236d#\u236dSent\u236d#\u236d");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the clock 100 ms runs the work the chat list posts with a delay before its
        // rows are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup chats = main.findViewById(R.id.chats);
        assertEquals(GREEN, shown(chats));
        // The first child of the first row is the view whose tap opens the chat screen.
        CBoxActivity chat = open(main, ((ViewGroup) chats.getChildAt(0)).getChildAt(0), CBoxActivity.class);
        // This advances 1.1 s, so work the chat screen posts within that time has run before its
        // picture is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(GREEN, shown(chat.getWindow().getDecorView()));
    }

    @Test
    public void nextPictureTakesTheNextCountAndReplacesTheOldOne() throws Exception {
        signedUp();
        // With the count seeded at "3", the picture is expected to take 4 and replace the one
        // named with 3.
        FirebaseDatabase.getInstance().getReference(MY_NODE + "/ImageCount").setValue("3");
        pickPicture();
        // The current picture, as the counter names it.
        storage(PICTURES + "/9198765432103.png").putBytes(new byte[]{1}, null);
        // Polls until the folder holds exactly one file, which means the file named with 3 was
        // deleted while the new one stayed.
        waitFor(() -> storage(PICTURES).listAll().getResult().getItems().size() == 1);
        assertTrue(storage(PICTURES + "/9198765432104.png").getBytes(1 << 20).isSuccessful());
        // The count is stored as the string "4", not as a number.
        assertEquals("4", db(MY_NODE + "/ImageCount"));
    }

    @Test
    public void changeNameStoresAndShowsItChangeNumberOpensSignUpAndBackCloses() {
        signedUp();
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.changename).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  Ravi Kumar ");
        // The leading and trailing spaces typed above must be trimmed before the name reaches the
        // cache file, the view and the database.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ravi Kumar", read("UserName", "Name"));
        assertEquals("Ravi Kumar", ((TextView) settings.findViewById(R.id.name)).getText().toString());
        assertEquals("Ravi Kumar", db(MY_NODE + "/Name"));

        settings.findViewById(R.id.changenumber).performClick();
        // Confirming the number-change dialog must open SMSActivity, while the cached number stays
        // as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SMSActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MY_NUMBER, read("MyNumber", "Number"));
        settings.findViewById(R.id.cback).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void backUpNowUploadsTheZippedCacheWithoutLocalOnlyFolders() throws Exception {
        signedUp();
        // The clist file must appear in the backup; the oMessageStatus folder written next must
        // not.
        write("clist", "+918887776665", "hello");
        write("oMessageStatus", "+918887776665", "Sent");
        // The old zip is removed first, so waitFor only succeeds once this test's upload has
        // landed.
        storage("Chats/bCompressed919876543210.zip").delete();
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.onofbutton).performClick();
        // Long.MAX_VALUE as the size limit lets the whole zip download however large it grows.
        waitFor(() -> storage("Chats/bCompressed919876543210.zip").getBytes(Long.MAX_VALUE).isSuccessful());
        List<String> entries = zipEntries("Chats/bCompressed919876543210.zip");
        assertTrue(entries.toString(), entries.contains("cache/clist/+918887776665") && entries.contains("cache/UserName/Name"));
        // The list of entries is the failure message, so a wrong inclusion shows what the zip
        // really held.
        assertFalse(entries.toString(), entries.contains("cache/Alarm/sBackupN19") || entries.contains("cache/oMessageStatus/"));
        idle();
        // After the upload the local zip in the files directory is gone, and notification 2349 is
        // no longer posted.
        assertFalse(new File(context.getFilesDir(), "bCompressed919876543210.zip").exists());
        assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2349));
    }

    boolean dark(Activity a) {
        // A screen counts as dark when its status bar has the colorGTitle colour.
        return a.getWindow().getStatusBarColor() == context.getColor(R.color.colorGTitle);
    }

    @Test
    public void darkModeTurnsEveryScreenDarkAndContactUsOpensTheSupportChat() {
        signedUp();
        // An empty DarkMode value must count as off, which the first check on the extra settings
        // screen confirms.
        write("DarkMode", "Dark", "");
        AdditionalSettings more = open(openSettings(), R.id.inviteb, AdditionalSettings.class);
        assertFalse(dark(more));
        // Tapping darkb stores "On" and returns to the chat list, which must already be dark.
        MainActivity main = open(more, R.id.darkb, MainActivity.class);
        assertEquals("On", read("DarkMode", "Dark"));
        assertTrue(dark(main));
        SettingsActivity settings = open(main, R.id.settingsi, SettingsActivity.class);
        // Dark mode must also apply to screens opened later, and their dark layouts hold the
        // overlay views checked here.
        assertTrue(dark(settings) && settings.findViewById(R.id.changenameoverlay) != null);
        more = open(settings, R.id.inviteb, AdditionalSettings.class);
        assertTrue(dark(more) && more.findViewById(R.id.darkboverlay) != null);
        // Contact us opens a chat screen with a fixed number set in the static rePhoneNumberr and
        // the title "SM 001".
        CBoxActivity support = open(more, R.id.contactb, CBoxActivity.class);
        assertTrue(dark(support));
        assertEquals("+915550100100", CBoxActivity.rePhoneNumberr);
        assertEquals("SM 001", ((TextView) support.findViewById(R.id.numberr)).getText().toString());

        // Tapping onof stores "Off"; a freshly built extra settings screen is then light again.
        open(more, R.id.onof, MainActivity.class);
        assertEquals("Off", read("DarkMode", "Dark"));
        assertFalse(dark(Robolectric.buildActivity(AdditionalSettings.class).setup().get()));
    }

    @Test
    public void privateMessagingAsksForContactsThenSaysComingSoonAndBackCloses() {
        signedUp();
        AdditionalSettings more = open(openSettings(), R.id.inviteb, AdditionalSettings.class);
        String[] contacts = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        // Without contact permissions the first tap only requests both and shows no dialog.
        more.findViewById(R.id.privateb).performClick();
        assertArrayEquals(contacts, shadowOf(more).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(more.getApplication()).grantPermissions(contacts);
        // Once both are granted, the same tap shows the "Coming Soon" dialog instead.
        more.findViewById(R.id.privateb).performClick();
        assertEquals("Coming Soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        more.findViewById(R.id.cback).performClick();
        assertTrue(more.isFinishing());
    }
}
