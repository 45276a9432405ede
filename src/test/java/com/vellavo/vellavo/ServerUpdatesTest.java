/*
 * Tests of MainActivity's listeners on this user's database node: unread lines, receipts,
 * server-set locks and languages. Each test starts MainActivity through startMain(), which waits
 * for LastActive to show the listeners are attached. The test then writes what the other side
 * would write, using line() and send(), and reads back cache files, database nodes and the list or
 * open chat views. put() idles after each write so listener callbacks have run before anything is
 * asserted. openChat() sets CBoxActivity's static fields before building it, because the activity
 * reads them when it is created.
 */
package com.vellavo.vellavo;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's database listeners for what the other side writes. */
public class ServerUpdatesTest extends VellavoTestBase {
    static final String A = "+919812345678", B = "+918700011122";

    @Test
    public void unreadChatsBecomeCacheFilesOrderCountsAndDelivered() {
        MainActivity main = startMain();
        String hello = line("hello", "#", "#");
        send(A, hello);
        // clist keeps only the latest line ending in a newline, while cbox appends each line after
        // a leading newline.
        assertEquals(hello + "\n", read("clist", A));
        assertEquals("\n" + hello, read("cbox", A));
        assertEquals("1", read("NewMessageCount", A));
        assertEquals("Delivered", db(node(A) + "/MessageStatus/" + MY_NUMBER));
        assertEquals("Delivered", read("oMessageStatus", A));
        // The unread entries are removed from this user's node once they have been filed locally.
        assertNull(db(node(MY_NUMBER) + "/UnreadChats"));
        String again = line("again", "#", "#");
        send(B, line("from b", "#", "#"));
        send(A, again);
        // Chat order puts the most recent sender first: A, whose line came last, comes before B.
        assertEquals(A + "\n" + B + "\n", read("chatorder", "chatlist"));
        assertEquals("2", read("NewMessageCount", A));
        assertEquals("\n" + hello + "\n" + again, read("cbox", A));
        // The list's newest row shows A's last text, number and unread count.
        View first = row(main.findViewById(R.id.chats), 0);
        assertEquals("again", text(first, R.id.numbertext));
        assertEquals(A, text(first, R.id.numberr));
        assertEquals("2", text(first, R.id.newmc));
        assertEquals("from b", text(row(main.findViewById(R.id.chats), 1), R.id.numbertext));
    }

    @Test
    public void ghostAndPrivateLinesAreFiledApart() {
        MainActivity main = startMain();
        String ghost = line("boo", "p~G~M~", "#");
        send(A, ghost);
        // Ghost lines go to separate temporary files, and the regular clist and cbox stay empty.
        assertEquals(ghost + "\n", read("clistTemp", A));
        assertEquals("\n" + ghost, read("temperoryGhost", A));
        assertNull(read("clist", A));
        assertNull(read("cbox", A));
        assertEquals("boo", text(row(main.findViewById(R.id.chats), 0), R.id.numbertext));
        String prefix = "1700000000000";
        send(B, line("psst", "#", prefix));
        // A line with a private prefix is filed under prefix plus number, and that key heads the
        // chat order.
        assertEquals(prefix + B + "\n" + A + "\n", read("chatorder", "chatlist"));
        assertTrue(read("cbox", prefix + B).contains("psst"));
        assertEquals("Private Number", text(row(main.findViewById(R.id.chats), 0), R.id.numberr));
        // No delivery status is written back to a private sender's node.
        assertNull(db(node(B) + "/MessageStatus"));

        // A first sender's ghost lines show once, though it has no chat file.
        openChat(A);
        // texts() wraps each TextView's text in bars, so this matches one view holding exactly
        // "boo"; after it is shown, the temporary ghost file is removed.
        assertTrue(texts(CBoxActivity.chatViewR).contains("|boo|"));
        assertNull(read("temperoryGhost", A));
    }

    @Test
    public void lineArrivingInOpenChatShowsAndIsSeen() {
        startMain();
        openChat(A);
        send(A, line("a<br />b", "#", "#"));
        // The "<br />" sent in the line is shown as a line break.
        assertTrue(texts(CBoxActivity.chatViewR).contains("|a\nb|"));
        assertEquals(View.GONE, CBoxActivity.tReceipt.getVisibility());
        // A line that arrives while its chat is open leaves the unread count at "0", and the seen
        // timestamp is written both to A's node and to the local file.
        assertEquals("0", read("NewMessageCount", A));
        String seen = (String) db(node(A) + "/MessageStatus/" + MY_NUMBER);
        assertTrue(seen, seen.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(seen, read("oMessageStatus", A));
    }

    @Test
    public void receiptsUpdateOwnStatusListAndOpenChat() {
        // Seeds a list line whose field 9 is "Sent", so the receipt listener has a status to
        // change.
        write("clist", A, "#\u236d#\u236dhi\u236d10:00:00\u236d2024-01-01 10:00:00\u236d#\u236d#\u236d#\u236d#\u236dSent\u236d#\u236d");
        write("chatorder", "chatlist", A + "\n");
        write("ownMessageStatus", A, "Sent");
        MainActivity main = startMain();
        String status = node(MY_NUMBER) + "/MessageStatus/" + A;
        put(status, "Delivered");
        // The status file gets the new value with a trailing newline, and the row shows it with
        // the status2 icon.
        assertEquals("Delivered\n", read("ownMessageStatus", A));
        View first = row(main.findViewById(R.id.chats), 0);
        assertEquals("Delivered", text(first, R.id.statust));
        assertEquals(R.drawable.status2, icon(first.findViewById(R.id.status)));
        // The receipt node is cleared after it has been handled.
        assertNull(db(status));
        openChat(A);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        put(status, now);
        assertEquals(View.VISIBLE, CBoxActivity.tReceipt.getVisibility());
        // substring(11) keeps the "HH:mm:ss" part of the timestamp, so a same-day seen time reads
        // "Seen, Today 10:15:30".
        assertEquals("Seen, Today " + now.substring(11), CBoxActivity.tReceipt.getText().toString().trim());
        first = row(main.findViewById(R.id.chats), 0);
        assertEquals("Seen", text(first, R.id.statust));
        assertEquals(R.drawable.status3, icon(first.findViewById(R.id.status)));
        put(status, "No Internet");
        // Any value other than a timestamp is shown in the receipt as it is.
        assertEquals("No Internet", CBoxActivity.tReceipt.getText().toString());
    }

    @Test
    public void aDestroyedListScreenLeavesServerUpdatesAlone() throws InterruptedException {
        signedUp();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> db(node(MY_NUMBER) + "/LastActive") != null);
        screen.destroy();
        String late = line("late", "#", "#");
        send(A, late);
        assertNull(read("clist", A));
        // Once the activity is destroyed, the line stays on the server and no local file is
        // written.
        assertEquals(late, db(node(MY_NUMBER) + "/UnreadChats/CList/" + A));
    }

    @Test
    public void serverLockTurnsLegalOnGhostOffAndOffUnlocks() {
        startMain();
        write("Ghost", A, "on");
        openChat(A);
        assertEquals(R.drawable.onbutton, icon(CBoxActivity.imageGhost));
        String lock = node(MY_NUMBER) + "/Features/Lock/";
        // A lock value sets legal mode, forces Ghost off and updates both icons in the open chat.
        put(lock + A, "L~G~M");
        assertEquals("L~G~M", read("LegalMode", A));
        assertEquals("off", read("Ghost", A));
        assertEquals(R.drawable.locka, icon(CBoxActivity.image));
        assertEquals(R.drawable.offbutton, icon(CBoxActivity.imageGhost));
        // The lock node is cleared after it is read, just as the status node is.
        assertNull(db(lock + A));
        put(lock + A, "Off");
        assertEquals("off", read("LegalMode", A));
        assertEquals(R.drawable.lock, icon(CBoxActivity.image));
        put(lock + B, "L~G~M");
        assertEquals("L~G~M", read("LegalMode", B));
        // Locking B stores B's mode but leaves A's open chat icon unchanged.
        assertEquals(R.drawable.lock, icon(CBoxActivity.image));
    }

    @Test
    public void serverLanguageIsStoredForTheChat() {
        startMain();
        String language = node(MY_NUMBER) + "/Features/Language/" + A;
        put(language, "Hindi");
        assertEquals("Hindi", read("ReSelectedLanguage", A));
        // The language is copied into the chat's file and then removed from the server.
        assertNull(db(language));
    }

    MainActivity startMain() {
        signedUp();
        MainActivity.alertShow = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            // LastActive appearing on this user's node is taken as the sign that the activity's
            // listeners are in place.
            waitFor(() -> db(node(MY_NUMBER) + "/LastActive") != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A short idle lets tasks posted to the main looper during start-up run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return main;
    }

    void openChat(String number) {
        CBoxActivity.rePhoneNumberr = number;
        CBoxActivity.reNameNumber = "No";
        CBoxActivity.reVellavoIDU = "#";
        CBoxActivity.myCPhoneNumberr = "";
        Robolectric.buildActivity(CBoxActivity.class).setup();
        // The 1100 ms idle lets delayed tasks posted by the chat screen run before assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** A line as the other side's CBoxActivity.sendMessage builds it for this user. */
    static String line(String text, String ghost, String privatePrefix) {
        // Fields, split on the separator: 0 text, 1 time, 4 date and time, 5 ghost marker, 8
        // private prefix, 9 status; "#" marks an empty field.
        return text + "\u236d10:00:00\u236d#\u236d#\u236d"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                + "\u236d" + ghost + "\u236d#\u236d#\u236d" + privatePrefix + "\u236dSent\u236d#\u236d";
    }

    /** As the other side's CBoxActivity.writeReIncomingMessage writes it. */
    void send(String from, String line) {
        String unread = node(MY_NUMBER) + "/UnreadChats/";
        // CBox gets a new pushed child for each line, while CList is overwritten with the latest
        // one.
        FirebaseDatabase.getInstance().getReference(unread + "CBox/" + from).push().setValue(line);
        put(unread + "CList/" + from, line);
    }

    void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    static String node(String number) {
        // "+919812345678" maps to "Database/Number/+91/9/98123/+919812345678"; the number needs at
        // least eight characters.
        return "Database/Number/" + number.substring(0, 3) + "/" + number.substring(3, 4) + "/"
                + number.substring(3, 8) + "/" + number;
    }

    static View row(View list, int i) {
        // The rows sit inside the list's first child, not directly in the list.
        return ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(i);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View image) {
        // Returns the resource id the drawable was created from, so icons can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    static String texts(View v) {
        if (v instanceof TextView) {
            return "|" + ((TextView) v).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof check runs on every pass, so views that are neither text nor groups add
        // nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }
}
