/*
 * Exercises the chat screen for one contact, RE. open() sets the static fields MainActivity would
 * set and builds CBoxActivity. Tests seed cached files with write() and with lines built by
 * line(). They then send text or attachments and check the rows, the local clist and cbox files,
 * and the copy the contact reads under CLIST. Pushes go to the FCM server on port 18765, and tests
 * read the push result from this user's NotificationUpdate.
 */
package com.vellavo.vellavo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen (CBoxActivity), opened as MainActivity opens it. Native graphics, so photos decode as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatScreenTest extends VellavoTestBase {
    /**
     * The contact's number; RE_NODE files it under its country code +91, its first digit 9 and its
     * first five digits 98123.
     */
    static final String RE = "+919812345678";
    static final String RE_NODE = "Database/Number/+91/9/98123/" + RE;
    static final String MY_NODE = "Database/Number/+91/9/98765/" + MY_NUMBER;
    /**
     * The latest line the contact will read for this chat, kept under the contact's node and keyed
     * by this user's number.
     */
    static final String CLIST = RE_NODE + "/UnreadChats/CList/" + MY_NUMBER;
    /** A 2x2 PNG, as a gallery or camera gives. */
    static final byte[] PHOTO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAHUlEQVR4AQESAO3/AAAAAAAAAAAAAAAAAAAAAAAAABIAAYmOiYwAAAAASUVORK5CYII=");

    /** Sets what MainActivity.onItemClick and its start set, then opens the chat and runs its delayed setup. */
    CBoxActivity open(String name, String vellavoId) {
        CBoxActivity.rePhoneNumberr = RE;
        CBoxActivity.reNameNumber = name;
        CBoxActivity.reVellavoIDU = vellavoId;
        CBoxActivity.myCPhoneNumberr = MY_NUMBER;
        MainActivity.myPhoneNumberr = MY_NUMBER;
        // A used count of 0 against a limit of 1000 leaves translation allowed;
        // limitAndTranslationOff shows 1001 stops it while 1000 does not.
        MainActivity.newLimitUsed = "0";
        MainActivity.fullTranslationLimit = 1000;
        MainActivity.audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        MainActivity.originalVolume = 5;
        MainActivity.fullVolume = 15;
        // Emoji views need a provider installed before the layout is inflated.
        EmojiManager.install(new GoogleEmojiProvider());
        CBoxActivity a = Robolectric.buildActivity(CBoxActivity.class).setup().get();
        // 1.1 seconds of looper time run the screen's delayed setup, which must finish before rows
        // or statuses are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        return a;
    }

    CBoxActivity open() {
        return open("Ravi Kumar", "#");
    }

    /**
     * Builds eleven fields: 0 in text, 1 in time, 2 out text, 3 out time, 4 timestamp, 5 to 8 "#",
     * 9 "Sent", 10 the legal mark. Tests read index 6 for the ghost marker and index 10 for the
     * lock.
     */
    static String line(String in, String inTime, String out, String outTime, String time, String legal) {
        return String.join("\u236d", in, inTime, out, outTime, time, "#", "#", "#", "#", "Sent", legal) + "\u236d";
    }

    /**
     * ISO yyyy-MM-dd date relative to today, so day headers come out as Today, Yesterday or,
     * further back, the date itself.
     */
    static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    void send(Activity a, String text) {
        ((EditText) a.findViewById(R.id.editmessage)).setText(text);
        a.findViewById(R.id.csend).performClick();
        idle();
    }

    /**
     * Reads up to 1 << 20 = 1048576 bytes from storage; after idling, null means the read had not
     * succeeded.
     */
    byte[] stored(String path) {
        byte[][] bytes = new byte[1][];
        storage(path).getBytes(1 << 20).addOnSuccessListener(b -> bytes[0] = b);
        idle();
        return bytes[0];
    }

    /**
     * Gives the contact a push token; without one, the push fails with MissingRegistration, as
     * nameReceiptAndSendRules checks.
     */
    void withToken() {
        FirebaseDatabase.getInstance().getReference(RE_NODE + "/NotificationID").setValue("token-ravi");
    }

    void grant(String... permissions) {
        shadowOf((Application) context).grantPermissions(permissions);
    }

    /** Each row of the conversation as its visible texts joined by "|". */
    static List<String> rows(Activity a) {
        // Child 0 of chatView holds one child per row, date headers included.
        ViewGroup list = (ViewGroup) ((ViewGroup) a.findViewById(R.id.chatView)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    static View row(Activity a, int i) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.chatView)).getChildAt(0)).getChildAt(i);
    }

    /**
     * A TextView gives its text, even when empty. A group joins its children's non-empty texts
     * with "|", depth first, and any other view gives "". A bubble holding "Hi" and "9:05:00"
     * gives "Hi|9:05:00".
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) parts.add(t);
            }
        }
        return String.join("|", parts);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String alert() {
        // Requires the latest dialog to be showing, returns its message, and dismisses it with the
        // positive button so the next alert becomes the latest.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        String message = shadowOf(d).getMessage().toString();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    /** Each push the app posts, caught on its way to the FCM stand-in and passed on. */
    List<String> tapPushes() throws IOException {
        // The handler may add entries from a thread other than the test's, hence the synchronized
        // list.
        List<String> posted = Collections.synchronizedList(new ArrayList<>());
        proxy(18765, exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            posted.add(new String(body, StandardCharsets.UTF_8));
            // The request goes on to the same URI with no proxy, so it does not loop back into
            // this handler. The Authorization header is copied, and the status and body are
            // relayed unchanged.
            HttpURLConnection fcm = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
            fcm.setDoOutput(true);
            fcm.setRequestProperty("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            fcm.getOutputStream().write(body);
            byte[] answer = fcm.getInputStream().readAllBytes();
            exchange.sendResponseHeaders(fcm.getResponseCode(), answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        return posted;
    }

    @Test
    public void chatShowsConversationAndSendsText() throws Exception {
        signedUp();
        write("DarkMode", "Dark", "");
        write("cbox", RE, "\n" + line("Namaste", "9:00:00", "#", "#", day(-3) + " 09:00:00", "#")
                + "\n" + line("#", "#", "Hi Ravi", "9:05:00", day(-1) + " 09:05:00", "#")
                + "\n" + line("See you<br />soon", "0:10:00", "#", "#", day(0) + " 00:10:00", "#")
                + "\n" + line("#", "#", "Sure", "0:11:00", day(0) + " 00:11:00", "L~G~M"));
        write("ownMessageStatus", RE, day(0) + " 00:30:00");
        write("oMessageStatus", RE, "Nil");
        write("NewMessageCount", RE, "3");
        write("chatorder", "chatlist", "+919800000001\n" + RE + "\n");
        withToken();
        List<String> pushes = tapPushes();
        CBoxActivity a = open();

        assertEquals(Arrays.asList(day(-3), "Namaste|9:00:00", "Yesterday", "Hi Ravi|9:05:00",
                "Today", "See you\nsoon|0:10:00", "Sure|0:11:00"), rows(a));
        assertEquals(View.VISIBLE, row(a, 6).findViewById(R.id.locko).getVisibility());
        assertEquals(View.GONE, row(a, 5).findViewById(R.id.locki).getVisibility());
        assertEquals("Ravi Kumar", text(a, R.id.numberr));
        assertEquals("Seen, Today 00:30:00", text(a, R.id.receipt));
        assertEquals("0", read("NewMessageCount", RE));
        String seen = read("oMessageStatus", RE);
        assertEquals(19, seen.length());
        assertEquals(seen, db(RE_NODE + "/MessageStatus/" + MY_NUMBER));

        // Sending trims the text, clears the editor and stores the line break as "<br />"; the
        // chat also moves to the top of chatorder.
        send(a, "  Hello\nthere ");
        assertEquals("", text(a, R.id.editmessage));
        List<String> rows = rows(a);
        assertTrue(rows.get(rows.size() - 1).startsWith("Hello\nthere|"));
        waitFor(() -> db(MY_NODE + "/NotificationUpdate") != null);
        JSONObject push = new JSONObject((String) db(MY_NODE + "/NotificationUpdate"));
        assertEquals(1, push.getInt("success"));
        assertEquals("Hello\nthere", new JSONObject(pushes.get(0)).getJSONObject("data").getString("body"));

        String sent = read("clist", RE);
        String[] fields = sent.split("\u236d");
        assertEquals("Hello<br />there", fields[2]);
        assertEquals("Sent", fields[9]);
        assertTrue(read("cbox", RE).endsWith("\n" + sent));
        assertEquals(RE + "\n+919800000001\n", read("chatorder", "chatlist"));
        assertEquals("Sent", db(MY_NODE + "/MessageStatus/" + RE));
        String incoming = (String) db(CLIST);
        // The contact's copy puts the text in the incoming slot and carries the same out time and
        // timestamp; CBox holds just that one line.
        assertTrue(incoming.startsWith("Hello<br />there\u236d" + fields[3] + "\u236d#\u236d#\u236d" + fields[4]));
        Map<?, ?> box = (Map<?, ?>) db(RE_NODE + "/UnreadChats/CBox/" + MY_NUMBER);
        assertEquals(Collections.singletonList(incoming), new ArrayList<>(box.values()));
    }

    @Test
    public void nameReceiptAndSendRules() throws Exception {
        signedUp();
        write("ownMessageStatus", RE, "Delivered");
        CBoxActivity a = open("No", "#");
        assertEquals(RE, text(a, R.id.numberr));
        assertEquals("Delivered", text(a, R.id.receipt));
        write("ownMessageStatus", RE, "No Internet");
        assertEquals("No Internet", text(open("No", "#"), R.id.receipt));

        // Text holding the attachment separator is dropped; without a token the push fails at the stand-in.
        send(a, "a\u00acb");
        assertEquals("", text(a, R.id.editmessage));
        assertNull(db(CLIST));
        send(a, "Hi");
        waitFor(() -> db(MY_NODE + "/NotificationUpdate") != null);
        assertTrue(((String) db(CLIST)).startsWith("Hi\u236d"));
        JSONObject push = new JSONObject((String) db(MY_NODE + "/NotificationUpdate"));
        assertEquals(1, push.getInt("failure"));
        assertEquals("MissingRegistration", push.getJSONArray("results").getJSONObject(0).getString("error"));

        write("ownMessageStatus", RE, "Seen");
        a = open("Ravi Kumar", "123");
        assertEquals("SM 123", text(a, R.id.numberr));
        assertEquals(View.GONE, a.findViewById(R.id.receipt).getVisibility());
    }

    @Test
    public void ghostAndLegalModeSwitches() {
        signedUp();
        CBoxActivity a = open();
        a.findViewById(R.id.onof).performClick();
        assertEquals("on", read("Ghost", RE));
        assertEquals(R.drawable.onbutton, icon(a, R.id.onof));

        a.findViewById(R.id.csecure).performClick();
        assertEquals("off", read("Ghost", RE));
        assertEquals(R.drawable.offbutton, icon(a, R.id.onof));
        assertEquals("L~G~M", read("LegalMode", RE));
        assertEquals(R.drawable.locka, icon(a, R.id.csecure));
        assertEquals("L~G~M", db(RE_NODE + "/Features/Lock/" + MY_NUMBER));
        assertEquals("Legal Mode Ordained", alert());

        a.findViewById(R.id.onof).performClick();
        assertEquals("Please Revoke Legal Mode", alert());
        assertEquals("off", read("Ghost", RE));

        a.findViewById(R.id.csecure).performClick();
        assertEquals("off", read("LegalMode", RE));
        assertEquals(R.drawable.lock, icon(a, R.id.csecure));
        assertEquals("Off", db(RE_NODE + "/Features/Lock/" + MY_NUMBER));
    }

    @Test
    public void generalGhostRevokesLegalAndMarksMessages() throws Exception {
        signedUp();
        write("Ghost", "GeneralGhost", "on");
        write("LegalMode", RE, "L~G~M");
        withToken();
        CBoxActivity a = open();
        assertEquals("off", read("LegalMode", RE));
        assertEquals(R.drawable.lock, icon(a, R.id.csecure));
        assertEquals("Off", db(RE_NODE + "/Features/Lock/" + MY_NUMBER));

        // A ghost message is sent with its marker but kept in no local file.
        send(a, "boo");
        waitFor(() -> db(CLIST) != null);
        assertEquals("p~G~M~", ((String) db(CLIST)).split("\u236d")[6]);
        assertNull(read("cbox", RE));
        assertNull(read("clist", RE));

        // Legal mode overrides ghost: the message is kept and carries the lock.
        a.findViewById(R.id.csecure).performClick();
        send(a, "noted");
        waitFor(() -> read("clist", RE) != null);
        String[] fields = read("clist", RE).split("\u236d");
        assertEquals("#", fields[6]);
        assertEquals("L~G~M", fields[10]);
        waitFor(() -> ((String) db(CLIST)).startsWith("noted"));
        assertEquals("L~G~M", ((String) db(CLIST)).split("\u236d")[10]);
    }

    @Test
    public void languageIsSharedAndTextTranslated() throws Exception {
        signedUp();
        write("ReSelectedLanguage", RE, "Hindi");
        withToken();
        CBoxActivity a = open();
        List<String> languages = Arrays.asList(LanguageActivity.languageList.split("\\r?\\n"));
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(languages.indexOf("Hindi"));
        idle();
        assertEquals("Hindi", read("SelectedLanguage", RE));
        assertEquals("Hindi", text(a, R.id.translation));
        assertEquals("Hindi", db(RE_NODE + "/Features/Language/" + MY_NUMBER));
        grant(Manifest.permission.RECORD_AUDIO);
        a.findViewById(R.id.cmic).performClick();
        assertEquals("hi-IN", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        send(a, "Good morning");
        waitFor(() -> db(MY_NODE + "/Features/LanguageLimit") != null);
        String incoming = (String) db(CLIST);
        assertTrue(incoming.startsWith("[hi] Good morning\u236d"));
        assertEquals("" + (incoming.length() - 5), db(MY_NODE + "/Features/LanguageLimit"));
        assertTrue(read("clist", RE).startsWith("#\u236d#\u236dGood morning\u236d"));
    }

    @Test
    public void limitAndTranslationOffSendUntranslated() throws Exception {
        signedUp();
        write("ReSelectedLanguage", RE, "Hindi");
        withToken();
        CBoxActivity a = open();
        MainActivity.newLimitUsed = "1001";
        send(a, "one");
        waitFor(() -> db(CLIST) != null);
        assertTrue(((String) db(CLIST)).startsWith("one\u236d"));

        MainActivity.newLimitUsed = "1000";
        write("ReSelectedLanguage", RE, "Translation OFF");
        send(a, "two");
        waitFor(() -> ((String) db(CLIST)).startsWith("two\u236d"));

        write("ReSelectedLanguage", RE, "Hindi");
        send(a, "three");
        waitFor(() -> ((String) db(CLIST)).startsWith("[hi] three\u236d"));

        // A failed translation still sends the text, untranslated.
        translationRefused();
        send(a, "four");
        waitFor(() -> ((String) db(CLIST)).startsWith("four\u236d"));
    }

    @Test
    public void pickedImageIsUploadedAndSentUntranslated() throws Exception {
        signedUp();
        write("ReSelectedLanguage", RE, "Hindi");
        withToken();
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CBoxActivity a = open();
        a.findViewById(R.id.cattachmentbutton).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cattachmentbar).getVisibility());
        a.findViewById(R.id.attachmentimage).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.cattachmentbar).getVisibility());
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // The gallery item the user picks, in Robolectric's media store.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "beach.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri picked = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PHOTO));
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        waitFor(() -> db(CLIST) != null);
        String message = read("clist", RE).split("\u236d")[2];
        // The name is "Image", the separator, this user's number digits, then four digits and five
        // dash-led pairs, and ".jpg". Replacing the separator with "/" gives the storage path
        // under Image.
        assertTrue(message, message.matches("Image\u00ac919876543210\\d{4}(-\\d\\d){5}\\.jpg"));
        assertArrayEquals(PHOTO, stored(message.replace('\u00ac', '/')));
        assertTrue(((String) db(CLIST)).startsWith(message + "\u236d"));
        // Two rows: the day header and the outgoing image row.
        assertTrue(rows(a).size() == 2 && row(a, 1).findViewById(R.id.outgoingimage) != null);

        // Typed text after the picture is translated again.
        send(a, "Bring the charger");
        waitFor(() -> ((String) db(CLIST)).startsWith("[hi] Bring the charger\u236d"));
    }

    /**
     * The media scan that the framework asks for when a file Uri goes to the camera (targetSdk 29),
     * which Robolectric's media store lacks: it keeps the path and answers the file's media Uri.
     */
    public static class MediaScanner extends TestProvider {
        /**
         * The path handed over by the scan request; the camera test writes the photo bytes there.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 7));
            return out;
        }
    }

    @Test
    public void cameraPhotoIsSentOnSend() throws Exception {
        signedUp();
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        withToken();
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CBoxActivity a = open();
        a.findViewById(R.id.ccamera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo is written to the scanned path before OK returns, as a camera app fills the
        // file it was given.
        Files.write(new File(MediaScanner.scanned).toPath(), PHOTO);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A captured photo waits in a preview and disables typing until it is sent; sending hides
        // the preview and enables the editor again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cameraa).getVisibility());
        assertFalse(a.findViewById(R.id.editmessage).isEnabled());

        a.findViewById(R.id.csend).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.cameraa).getVisibility());
        assertTrue(a.findViewById(R.id.editmessage).isEnabled());
        waitFor(() -> db(CLIST) != null);
        String message = ((String) db(CLIST)).split("\u236d")[0];
        // [-\d]{19} accepts any 19 digits or dashes after the number.
        assertTrue(message, message.matches("Image\u00ac919876543210[-\\d]{19}\\.jpg"));
        assertArrayEquals(PHOTO, stored(message.replace('\u00ac', '/')));
    }

    @Test
    public void tappedAttachmentOpensFromCacheOrDownload() throws Exception {
        signedUp();
        FirebaseStorage.getInstance().getReference().child("Image/sunset.png").putBytes(PHOTO, null);
        FirebaseStorage.getInstance().getReference().child("Image/../evil.png").putBytes(PHOTO, null);
        write("cbox", RE, "\n" + line("Image\u00acsunset.png", "0:01:00", "#", "#", day(0) + " 00:01:00", "#")
                + "\n" + line("Image\u00ac../evil.png", "0:02:00", "#", "#", day(0) + " 00:02:00", "#"));
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CBoxActivity a = open();
        // Opening the chat already downloads image attachments into CBoxAttachments in the cache.
        File cached = new File(context.getCacheDir(), "CBoxAttachments/sunset.png");
        assertArrayEquals(PHOTO, Files.readAllBytes(cached.toPath()));

        row(a, 1).findViewById(R.id.incomingimage).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // Tapping a cached image copies it to Vellavo/openAttachment.png, keeping the extension,
        // and views it as image/png.
        assertTrue(view.getData().getPath().endsWith("/Vellavo/openAttachment.png"));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

        assertTrue(cached.delete());
        row(a, 1).findViewById(R.id.incomingimage).performClick();
        idle();
        view = shadowOf(a).getNextStartedActivity();
        // With the cached copy gone, a tap downloads it again and views the cache file itself.
        assertEquals(Uri.fromFile(cached), view.getData());
        assertArrayEquals(PHOTO, Files.readAllBytes(cached.toPath()));

        // A name that climbs out of CBoxAttachments is neither downloaded nor opened.
        row(a, 2).findViewById(R.id.incomingimage).performClick();
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(context.getCacheDir(), "evil.png").exists());
    }

    @Test
    public void comingSoonAttachments() {
        signedUp();
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CBoxActivity a = open();
        // Each of these four items shows the same notice and closes the bar without starting an
        // activity, so the bar is reopened each time.
        for (int id : new int[] {R.id.attachmentlocation, R.id.attachmentcontacts, R.id.attachmentaudio, R.id.attachmentdocuments}) {
            a.findViewById(R.id.cattachmentbutton).performClick();
            a.findViewById(id).performClick();
            assertEquals("Coming Soon..", alert());
            assertEquals(View.GONE, a.findViewById(R.id.cattachmentbar).getVisibility());
        }
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void copyEmojiAndSpeech() {
        signedUp();
        write("cbox", RE, "\n" + line("Call me<br />later", "0:01:00", "#", "#", day(0) + " 00:01:00", "#")
                + "\n" + line("#", "#", "On my way", "0:02:00", day(0) + " 00:02:00", "#"));
        grant(Manifest.permission.RECORD_AUDIO);
        CBoxActivity a = open();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        row(a, 1).findViewById(R.id.incoming).performLongClick();
        // Long-pressing a bubble copies its text, with "<br />" turned back into a newline, and
        // shows a toast.
        assertEquals("Call me\nlater", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text copied to clipboard", ShadowToast.getTextOfLatestToast());
        row(a, 2).findViewById(R.id.outgoing).performLongClick();
        assertEquals("On my way", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        EditText edit = a.findViewById(R.id.editmessage);
        edit.setText("Hi");
        // With the cursor at 2, the end of "Hi", the first emoji of the popup grid is inserted
        // there.
        edit.setSelection(2);
        a.findViewById(R.id.cemoji).performClick();
        PopupWindow popup = shadowOf((Application) context).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        GridView grid = (GridView) popup.getContentView();
        String emoji = (String) grid.getAdapter().getItem(0);
        grid.performItemClick(null, 0, 0);
        assertEquals("Hi" + emoji, edit.getText().toString());

        a.findViewById(R.id.cmic).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        assertEquals(0, speech.requestCode);
        shadowOf(a).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("see you", "sea ewe"))));
        // Request code 0 marks speech input; only the first result is used, appended after a
        // space.
        assertEquals("Hi" + emoji + " see you", edit.getText().toString());

        a.findViewById(R.id.cbackbutton).performClick();
        assertTrue(a.isFinishing());
    }
}
