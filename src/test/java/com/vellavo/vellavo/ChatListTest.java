/*
 * Exercises the chat list screen. Each test signs up, seeds cached files with write() or database
 * paths with set(), launches MainActivity, and then checks the rows, the dialogs, the started
 * activities and the stored values. Chat list lines are fields joined with D, and the "chatorder"
 * file decides their order. Contact picks are answered by the Contacts provider below. A chat
 * counts as opened when an intent for CBoxActivity shows up among the started activities.
 */
package com.vellavo.vellavo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat list screen (MainActivity) of a signed-up user. */
public class ChatListTest extends VellavoTestBase {
    /**
     * This user's own node; the new-user test expects the assigned ID under its VellavoID child.
     */
    static final String NODE = "Database/Number/+91/9/98765/" + MY_NUMBER;
    /**
     * Field separator of every chat list line; chat() also puts one after the last field, before
     * the newline.
     */
    static final String D = "\u236D";

    /** The phone's contacts: rows of {name, number}; a Uri ending in a row index reads that row. */
    public static class Contacts extends TestProvider {
        /**
         * Static, so contacts() sets it before the provider is registered; each row is {display
         * name, number} in that order.
         */
        static String[][] rows = {};

        /**
         * Projection, selection and sort order are ignored. Phone.CONTENT_URI itself returns every
         * row, while any other Uri returns only the row whose index equals its trailing id, so
         * CONTENT_URI with "1" appended gives the second row.
         */
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            for (int i = 0; i < rows.length; i++) {
                if (uri.equals(Phone.CONTENT_URI) || ContentUris.parseId(uri) == i) c.addRow(rows[i]);
            }
            return c;
        }
    }

    private MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty milliseconds of looper time run the screen's first posted work before the test
        // reads its views.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        return a;
    }

    /** A chat list line as a message leaves it: in text/time, out text/time, …, SM id, private. */
    private void chat(String key, String in, String inTime, String out, String outTime, String smId) {
        // "#" marks an empty field, so an outgoing chat has "#" in both incoming fields and the
        // reverse for an incoming one. The timestamp is fixed, and "Sent" sits at the tenth
        // position.
        write("clist", key, String.join(D, in, inTime, out, outTime, "2024-05-01 10:00:00", "#", "#", smId, "#", "Sent", "#") + D + "\n");
    }

    /**
     * Seeds four chats: an incoming text with a saved name and a count of 12, an outgoing photo
     * marked Delivered, an SM chat with a video and a count of 3, and an outgoing document whose
     * status is a timestamp.
     */
    private void fourChats() {
        chat("+919000000001", "Hi<br />there", "10:15", "#", "#", "#");
        write("liveContacts", "+919000000001", "+919000000001#Ravi Kumar");
        write("NewMessageCount", "+919000000001", "12");
        chat("+919000000002", "#", "#", "Trip\u00ACpic.jpg", "09:00", "#");
        write("ownMessageStatus", "+919000000002", "Delivered");
        chat("a001+919000000003", "clip\u00ACv.mp4", "08:30", "#", "#", "a001");
        write("NewMessageCount", "a001+919000000003", "3");
        chat("+919000000004", "#", "#", "cv\u00ACcv.pdf", "07:00", "#");
        write("ownMessageStatus", "+919000000004", "2024-05-01 07:05:00");
        // The order also lists +919000000009, which has no chat line, so it yields no row; the
        // list shows four chats in this order without it.
        write("chatorder", "chatlist", "+919000000002\n+919000000001\n+919000000009\na001+919000000003\n+919000000004\n");
    }

    private ViewGroup rows(MainActivity a) {
        // The chats container's first child holds one child view per chat row.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.chats)).getChildAt(0);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int icon(View view, int id) {
        // Resource id the ImageView's drawable was loaded from, so icons can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void set(String path, String value) {
        // Writes straight to the database, for server values the screen reads rather than cached
        // files.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    @Test
    public void chatsShowInChatOrderWithNameTextTimeStatusAndBadge() {
        signedUp();
        fourChats();
        write("DarkMode", "Dark", "");
        MainActivity a = launch();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.startt).getVisibility());
        ViewGroup rows = rows(a);
        assertEquals(4, rows.getChildCount());

        View out = rows.getChildAt(0);
        assertEquals("+919000000002", text(out, R.id.numberr));
        assertEquals("\uD83D\uDCF7 Photo", text(out, R.id.numbertext));
        assertEquals("09:00", text(out, R.id.time));
        assertEquals("Delivered", text(out, R.id.statust));
        assertEquals(R.drawable.status2, icon(out, R.id.status));
        assertEquals(View.INVISIBLE, out.findViewById(R.id.newmc).getVisibility());

        View in = rows.getChildAt(1);
        assertEquals("Ravi Kumar", text(in, R.id.numberr));
        assertEquals("Hi\nthere", text(in, R.id.numbertext));
        assertEquals("10:15", text(in, R.id.time));
        assertEquals(View.INVISIBLE, in.findViewById(R.id.status).getVisibility());
        assertEquals(View.VISIBLE, in.findViewById(R.id.newmc).getVisibility());
        assertEquals("+", text(in, R.id.newmc));

        View sm = rows.getChildAt(2);
        assertEquals("SM a001", text(sm, R.id.numberr));
        assertEquals("\uD83C\uDFA5 Video", text(sm, R.id.numbertext));
        assertEquals("3", text(sm, R.id.newmc));

        View seen = rows.getChildAt(3);
        assertEquals("\uD83D\uDCDD Document", text(seen, R.id.numbertext));
        assertEquals("Seen", text(seen, R.id.statust));
        assertEquals(R.drawable.status3, icon(seen, R.id.status));
    }

    @Test
    public void aMessageThatFailedToSendReadsNoInternet() {
        signedUp();
        chat("+919000000002", "#", "#", "hello", "09:00", "#");
        // A "No Internet" status shows its own text with the status0 icon.
        write("ownMessageStatus", "+919000000002", "No Internet");
        write("chatorder", "chatlist", "+919000000002\n");
        View out = rows(launch()).getChildAt(0);
        assertEquals("No Internet", text(out, R.id.statust));
        assertEquals(R.drawable.status0, icon(out, R.id.status));
    }

    /** Another new user takes the available ID between this one's read and its write. */
    public static class RacedMain extends MainActivity {
        /**
         * Limits the interference to the first call, so the repeated request runs unchanged.
         */
        boolean raced;

        @Override
        public String getServerIDforNextNewUser(String newID) {
            if (!raced) {
                raced = true;
                // Sets the counter to what the real method returns for newID, then records newID
                // for another number, as if that user had finished first.
                FirebaseDatabase.getInstance().getReference("Database/NewVellavoIDAvailable").setValue(super.getServerIDforNextNewUser(newID));
                FirebaseDatabase.getInstance().getReference("Database/VellavoID/3/" + newID).setValue("+919000000041");
            }
            return super.getServerIDforNextNewUser(newID);
        }
    }

    @Test
    public void twoNewUsersRegisteringTogetherGetDistinctIds() {
        set("Database/NewVellavoIDAvailable", "041");
        signedUp();
        MainActivity a = Robolectric.buildActivity(RacedMain.class).setup().get();
        idle();
        assertEquals("+919000000041", db("Database/VellavoID/3/041"));
        assertEquals("SM 042", text(a.getWindow().getDecorView(), R.id.smatterid));
        assertEquals(MY_NUMBER, db("Database/VellavoID/3/042"));
        assertEquals("043", db("Database/NewVellavoIDAvailable"));
    }

    @Test
    public void noChatsShowsTheStartView() {
        signedUp();
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.startt).getVisibility());
        assertEquals(0, rows(a).getChildCount());
    }

    @Test
    public void aNewUserIsAssignedTheNextVellavoId() {
        signedUp();
        MainActivity a = launch();
        idle();
        assertEquals("SM 001", text(a.getWindow().getDecorView(), R.id.smatterid));
        assertEquals("001", read("ID", "VellavoID"));
        assertEquals("1", db("Database/UserCount"));
        assertEquals("002", db("Database/NewVellavoIDAvailable"));
        assertEquals(MY_NUMBER, db("Database/VellavoID/3/001"));
        assertEquals("001", db(NODE + "/VellavoID"));
    }

    @Test
    public void vellavoIdsRollOverPast999AndZ999() {
        // Each case gives the available ID, the next one expected, and where the taken ID is
        // filed. The table is chosen by ID length and, past three characters, nested under leading
        // prefixes: z999 goes under 4/z and az999 under 5/a/az.
        String[][] cases = {
            {"999", "a001", "Database/VellavoID/3/999"},
            {"z999", "aa001", "Database/VellavoID/4/z/z999"},
            {"az999", "ba001", "Database/VellavoID/5/a/az/az999"},
        };
        for (String[] c : cases) {
            // Clears the database between cases, so each starts from its own counter and a
            // UserCount of 41.
            FirebaseDatabase.resetForTests();
            set("Database/UserCount", "41");
            set("Database/NewVellavoIDAvailable", c[0]);
            signedUp();
            MainActivity a = launch();
            idle();
            assertEquals("SM " + c[0], text(a.getWindow().getDecorView(), R.id.smatterid));
            assertEquals(c[1], db("Database/NewVellavoIDAvailable"));
            assertEquals(MY_NUMBER, db(c[2]));
            assertEquals("42", db("Database/UserCount"));
        }
    }

    @Test
    public void aStoredVellavoIdIsShownAsItIs() {
        signedUp();
        write("ID", "VellavoID", "b042");
        MainActivity a = launch();
        idle();
        assertEquals("SM b042", text(a.getWindow().getDecorView(), R.id.smatterid));
        // A cached ID is shown without assigning a new one, so UserCount is never created.
        assertNull(db("Database/UserCount"));

        // Kept on the server but not in the cache: the server's ID comes back.
        write("ID", "VellavoID", "VellavoID");
        set(NODE + "/VellavoID", "c314");
        a = launch();
        idle();
        assertEquals("SM c314", text(a.getWindow().getDecorView(), R.id.smatterid));
        // The ID fetched from the server is written back into the cache.
        assertEquals("c314", read("ID", "VellavoID"));
        assertNull(db("Database/UserCount"));
    }

    @Test
    public void searchFiltersByNumberNameOrSmId() {
        signedUp();
        fourChats();
        MainActivity a = launch();
        EditText search = a.findViewById(R.id.editsearch);
        a.findViewById(R.id.searchborder).performClick();
        assertEquals(View.VISIBLE, search.getVisibility());

        search.setText("RAVI");
        assertEquals(1, rows(a).getChildCount());
        assertEquals("Ravi Kumar", text(rows(a).getChildAt(0), R.id.numberr));
        search.setText("0004");
        assertEquals(1, rows(a).getChildCount());
        assertEquals("\uD83D\uDCDD Document", text(rows(a).getChildAt(0), R.id.numbertext));
        search.setText("a001");
        assertEquals(1, rows(a).getChildCount());
        assertEquals("SM a001", text(rows(a).getChildAt(0), R.id.numberr));
        // Closing the search clears it, so every chat shows again.
        a.findViewById(R.id.searchborder).performClick();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(4, rows(a).getChildCount());
    }

    @Test
    public void deletingAChatKeepsOnlyItsLegalLockedLines() {
        signedUp();
        fourChats();
        // The chat box holds one plain line and one whose last field is L~G~M; only the second
        // must survive deletion.
        write("cbox", "+919000000002", "\nplain" + D + "\nkept" + D + "L~G~M" + D + "\n");
        write("oMessageStatus", "+919000000002", "Delivered");
        MainActivity a = launch();
        rows(a).getChildAt(0).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete +919000000002?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Deleting removes the chat line, both status files and the chatorder entry; in cbox, only
        // locked lines remain.
        assertNull(read("clist", "+919000000002"));
        assertNull(read("ownMessageStatus", "+919000000002"));
        assertNull(read("oMessageStatus", "+919000000002"));
        assertFalse(read("chatorder", "chatlist").contains("+919000000002"));
        String cbox = read("cbox", "+919000000002");
        assertTrue(cbox.contains("kept" + D + "L~G~M"));
        assertFalse(cbox.contains("plain"));
        // The three chats left keep their order, so Ravi Kumar moves to the top.
        assertEquals(3, rows(a).getChildCount());
        assertEquals("Ravi Kumar", text(rows(a).getChildAt(0), R.id.numberr));

        // Once the last chat goes, the list is empty and the start view shows.
        for (int left = 3; left > 0; left--) {
            rows(a).getChildAt(0).performLongClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals(0, rows(a).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.startt).getVisibility());
    }

    @Test
    public void deleteAsksBySmIdAndCancelKeepsTheChat() {
        signedUp();
        fourChats();
        MainActivity a = launch();
        rows(a).getChildAt(2).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete SM a001?", shadowOf(dialog).getMessage().toString());
        // The neutral button acts as cancel here: the chat row and its order entry both stay.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(read("chatorder", "chatlist").contains("a001+919000000003"));
        assertEquals(4, rows(a).getChildCount());
    }

    /** Drains the started activities (the background contact sync may ask for permissions too). */
    private boolean chatOpened(MainActivity a) {
        boolean opened = false;
        // Reading every pending intent empties the queue, so a later call sees only intents
        // started after this one.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            opened |= i.getComponent() != null && i.getComponent().getClassName().equals(CBoxActivity.class.getName());
        }
        return opened;
    }

    /**
     * Types the ID into the new-message dialog's text field and confirms; the result tells whether
     * a chat screen was started.
     */
    private boolean sendToVellavoId(MainActivity a, String id) {
        a.findViewById(R.id.newmessagei).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(id);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return chatOpened(a);
    }

    @Test
    public void aVellavoIdOpensTheChatWithItsNumber() {
        signedUp();
        set("Database/VellavoID/3/007", "+919000000007");
        MainActivity a = launch();
        // "7" is looked up as 007, and its number and the padded ID are handed to the chat screen.
        assertTrue(sendToVellavoId(a, "7"));
        assertEquals("+919000000007", CBoxActivity.rePhoneNumberr);
        assertEquals("007", CBoxActivity.reVellavoIDU);
    }

    @Test
    public void twoDigitIdsArePaddedUnknownAndOwnIdsOpenNothing() {
        signedUp();
        set("Database/VellavoID/3/042", "+919000000042");
        set("Database/VellavoID/3/005", MY_NUMBER);
        MainActivity a = launch();
        // "42" pads to 042 and opens. "123" has no entry, and "5" pads to 005, which belongs to
        // this user, so neither opens a chat.
        assertTrue(sendToVellavoId(a, "42"));
        assertEquals("+919000000042", CBoxActivity.rePhoneNumberr);
        assertFalse(sendToVellavoId(a, "123"));
        assertFalse(sendToVellavoId(a, "5"));
    }

    /**
     * Skips other requests, such as permission prompts, and returns the first pick intent, or null
     * when none was started.
     */
    private Intent pickIntent(MainActivity a) {
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_PICK.equals(i.intent.getAction())) return i.intent;
        }
        return null;
    }

    /**
     * The picked result is the phone Uri with the row index appended, which Contacts answers with
     * that single row; opened chats are then read from the started intents.
     */
    private boolean pickContact(MainActivity a, int row) {
        a.findViewById(R.id.contactsi).performClick();
        Intent pick = pickIntent(a);
        assertEquals(Phone.CONTENT_TYPE, pick.getType());
        shadowOf(a).receiveResult(pick, MainActivity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "" + row)));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        return chatOpened(a);
    }

    /**
     * Registers a fresh provider under the contacts authority and grants both contact permissions,
     * so later reads stop asking.
     */
    private void contacts(String[]... rows) {
        Contacts.rows = rows;
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @Test
    public void aPickedContactOpensItsChat() {
        signedUp();
        contacts(new String[] {"Neha Iyer", "+91 90000 00011"});
        MainActivity a = launch();
        assertTrue(pickContact(a, 0));
        assertEquals("+919000000011", CBoxActivity.rePhoneNumberr);
        assertEquals("Neha Iyer", CBoxActivity.reNameNumber);
        assertEquals("#", CBoxActivity.reVellavoIDU);
    }

    @Test
    public void contactPickNeedsPermissionAndAddsTheIndianCodeToTenDigits() throws Exception {
        signedUp();
        MainActivity a = launch();
        // Cancelling the background sync's request leaves the queue empty, so the next intent is
        // the one the contacts button starts.
        waitFor(() -> shadowOf(a).getLastRequestedPermission() != null); // the background sync asks first
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, MainActivity.RESULT_CANCELED, null);
        a.findViewById(R.id.contactsi).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        assertNull(pickIntent(a));

        // Once permission is granted, a ten-digit number gets +91 in front, and picking this
        // user's own number opens nothing.
        contacts(new String[] {"Ten Digits", "9000000012"}, new String[] {"Me", MY_NUMBER});
        assertTrue(pickContact(a, 0));
        assertEquals("+919000000012", CBoxActivity.rePhoneNumberr);
        assertFalse(pickContact(a, 1));
    }

    @Test
    public void phoneContactsSyncWithTheSimCountryCode() throws Exception {
        signedUp();
        // With the SIM in "gb", "07911123456" loses its leading 0 and takes +44, while a number
        // that already has a code keeps it. "12345" is stored nowhere, so only two files remain.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        contacts(new String[] {"Meera Shah", "+91 98111 22233"}, new String[] {"Tom Reed", "07911123456"},
                new String[] {"Short", "12345"});
        launch();
        waitFor(() -> read("liveContacts", "+447911123456") != null);
        assertEquals("+447911123456#Tom Reed", read("liveContacts", "+447911123456"));
        assertEquals("+919811122233#Meera Shah", read("liveContacts", "+919811122233"));
        assertEquals(2, new java.io.File(context.getCacheDir(), "liveContacts").list().length);
    }

    @Test
    public void withoutASimCountryContactsTakeTheStoredDialCode() throws Exception {
        signedUp();
        // No SIM country is set here, so "09811122244" takes +91 in place of its leading 0.
        contacts(new String[] {"Ravi Kumar", "09811122244"});
        launch();
        waitFor(() -> read("liveContacts", "+919811122244") != null);
        assertEquals("+919811122244#Ravi Kumar", read("liveContacts", "+919811122244"));
    }

    @Test
    public void theGhostSwitchFlipsGeneralGhostAndItsIcon() {
        signedUp();
        MainActivity a = launch();
        View onof = a.findViewById(R.id.onof);
        // Each click flips the cached value between "on" and "off" and redraws the icon to match.
        onof.performClick();
        assertEquals("on", read("Ghost", "GeneralGhost"));
        assertEquals(R.drawable.onbutton, icon(a.getWindow().getDecorView(), R.id.onof));
        onof.performClick();
        assertEquals("off", read("Ghost", "GeneralGhost"));
        assertEquals(R.drawable.offbutton, icon(a.getWindow().getDecorView(), R.id.onof));
    }

    @Test
    public void theGhostIconFollowsTheMode() {
        signedUp();
        write("Ghost", "GeneralGhost", "on");
        write("Mode", "Mode", "Social");
        MainActivity a = launch();
        View root = a.getWindow().getDecorView();
        assertEquals(R.drawable.onbuttoncsoc, icon(root, R.id.onof));
        // After the cached mode changes, two clicks bring the switch back to on, and it redraws
        // with the Professional variant.
        write("Mode", "Mode", "Professional");
        a.findViewById(R.id.onof).performClick();
        a.findViewById(R.id.onof).performClick();
        assertEquals(R.drawable.onbuttoncpro, icon(root, R.id.onof));
    }

    @Test
    public void sTvShowsComingSoon() {
        signedUp();
        MainActivity a = launch();
        a.findViewById(R.id.newsfeed).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("sTv Coming Soon...", shadowOf(dialog).getMessage().toString());
    }
}
