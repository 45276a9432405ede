/*
 * Robolectric tests that carry an incoming push through MyFirebaseMessagingService and then the
 * ForegroundService it starts. They check the posted notification, its MARK READ and REPLY
 * actions, the cache files and database nodes those actions update, and the twelve-hour backup
 * alarm. push() builds both services in that order and idles, so the notification is already
 * posted when shownFrom() filters the NotificationManager shadow by group. reply() builds on
 * push() by filling the REPLY action's RemoteInput before firing it. Each test calls signedUp()
 * before anything else.
 */
package com.vellavo.vellavo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends VellavoTestBase {
    static final String RAVI = "+918887776665";
    /**
     * Node paths nest the country code, the first digit after it, the first five digits after "+",
     * and then the full number.
     */
    static final String RAVI_NODE = "Database/Number/+91/8/88877/" + RAVI;
    static final String MY_NODE = "Database/Number/+91/9/98765/" + MY_NUMBER;
    static final String ZIP = "Chats/bCompressed919876543210.zip";

    /** A push as FCM delivers it to the app's messaging service, then the service that one starts. */
    Notification push(String title, String body) {
        // Title and body travel as plain extras, the same way the messaging service receives them
        // from FCM.
        Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", title).putExtra("body", body);
        Robolectric.buildService(MyFirebaseMessagingService.class, fcm).create().startCommand(0, 1);
        // The messaging service only starts ForegroundService; nothing is shown until that service
        // is built and run as well.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        idle();
        // Anything from "~" onward is dropped, so "+918887776665~42" is looked up as
        // "+918887776665".
        List<Notification> shown = shownFrom(title.replaceAll("~.*", ""));
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    List<Notification> shownFrom(String number) {
        List<Notification> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Groups are compared without the title's first character, so for "+918887776665" a
            // notification must be grouped as "918887776665" to be counted.
            if (number.substring(1).equals(n.getGroup())) shown.add(n);
        }
        return shown;
    }

    static String text(Notification n, String key) {
        CharSequence s = n.extras.getCharSequence(key);
        // Gives null when the extra is absent, so a missing field fails an assertEquals instead of
        // throwing.
        return s == null ? null : s.toString();
    }

    static String name(Notification n) {
        return n.extras.getParcelable(Notification.EXTRA_MESSAGING_PERSON, Person.class).getName().toString();
    }

    @Test
    public void pushPostsNotificationNamedFromContactsAndMarksDelivered() {
        signedUp();
        write("liveContacts", RAVI, RAVI + "#Ravi Kumar");
        // Seeds the sender's status as "Sent" so the test can watch the push turn it into
        // "Delivered".
        FirebaseDatabase.getInstance().getReference(RAVI_NODE + "/MessageStatus/" + MY_NUMBER).setValue("Sent");
        Notification n = push(RAVI, "Carry your torch\nand a raincoat");
        assertEquals("Ravi Kumar", name(n));
        assertEquals("Carry your torch\nand a raincoat", text(n, Notification.EXTRA_TEXT));
        assertEquals("New message from Ravi Kumar", text(n, Notification.EXTRA_CONVERSATION_TITLE));
        Bundle message = (Bundle) n.extras.getParcelableArray(Notification.EXTRA_MESSAGES)[0];
        assertEquals("Carry your torch\nand a raincoat", message.getCharSequence("text").toString());
        // The message time must lie within a minute of now, which allows for a slow test run.
        assertTrue(Math.abs(message.getLong("time") - System.currentTimeMillis()) < 60000);
        assertEquals("MARK READ", n.actions[0].title.toString());
        assertEquals("REPLY", n.actions[1].title.toString());
        assertEquals("Delivered", read("oMessageStatus", RAVI));
        assertEquals("Delivered", db(RAVI_NODE + "/MessageStatus/" + MY_NUMBER));
    }

    @Test
    public void notificationGroupsOneToSixMessagesAndDropsTheStyleAfter() {
        signedUp();
        for (int i = 1; i <= 7; i++) {
            Notification n = push(RAVI, "m" + i);
            Object[] messages = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            if (i <= 6) {
                // Push 1 expects "New message from +918887776665", push 3 expects "3 new messages
                // from +918887776665", and the message count grows with each push.
                assertEquals((i == 1 ? "New message" : i + " new messages") + " from " + RAVI, text(n, Notification.EXTRA_CONVERSATION_TITLE));
                assertEquals(i, messages.length);
            } else {
                // On the seventh push the notification carries no message list at all.
                assertNull(messages);
            }
        }
    }

    @Test
    public void senderNameComesFromVellavoIdOrShowsPrivateNumberWithoutActions() {
        signedUp();
        write("liveContacts", RAVI, RAVI + "#Ravi Kumar");
        // A "~42" suffix is shown as "SM 42" even though a contacts name exists for the number.
        Notification n = push(RAVI + "~42", "hi");
        assertEquals("SM 42", name(n));
        String hidden = "1700000000000" + RAVI;
        n = push(hidden, "psst");
        assertEquals("Private Number", name(n));
        // A prefixed (private) sender gets no actions, and no status is written to the real
        // number's node.
        assertNull(n.actions);
        assertEquals("Delivered", read("oMessageStatus", hidden));
        assertNull(db(RAVI_NODE + "/MessageStatus"));
    }

    @Test
    public void markReadMarksTheChatSeenAndRemovesTheNotification() throws Exception {
        signedUp();
        // actions[0] is MARK READ, as checked in the first test.
        push(RAVI, "hello").actions[0].actionIntent.send();
        idle();
        assertTrue(shownFrom(RAVI).isEmpty());
        // After MARK READ the unread count file holds "-1" and the stored active notification
        // entry is gone.
        assertEquals("-1", read("NewMessageCount", RAVI));
        String seen = read("oMessageStatus", RAVI);
        // The seen status is a "yyyy-MM-dd HH:mm:ss" timestamp, and the same value must reach the
        // sender's node.
        assertTrue(seen, seen.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(seen, db(RAVI_NODE + "/MessageStatus/" + MY_NUMBER));
        assertNull(read("ActiveNotifications", RAVI.substring(1)));
    }

    /** Types a reply into the notification of RAVI's push with this title and sends it; returns what reaches RAVI's chat list. */
    String reply(String title, String typedText) throws Exception {
        Notification.Action reply = push(title, "hello").actions[1];
        Intent typed = new Intent();
        Bundle answer = new Bundle();
        // The answer is keyed by the RemoteInput's own result key; addResultsToIntent packs it the
        // way the system does when a user types a reply.
        answer.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), typedText);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, answer);
        reply.actionIntent.send(context, 0, typed);
        String clist = RAVI_NODE + "/UnreadChats/CList/" + MY_NUMBER;
        // The reply's text followed by the field separator marks the line as having reached RAVI's
        // chat list.
        waitFor(() -> String.valueOf(db(clist)).contains(typedText + "\u236d"));
        return (String) db(clist);
    }

    @Test
    public void replyIsSentTranslatedAsSetForTheChat() throws Exception {
        signedUp();
        write("ReSelectedLanguage", RAVI, "Hindi");
        FirebaseDatabase.getInstance().getReference(RAVI_NODE + "/NotificationID").setValue("ravi-token");
        // Replying at about 15:00 local time: the timestamp takes the 24-hour clock.
        TimeZone zone = TimeZone.getDefault();
        // Picks an offset that puts local time at about 15:00 whatever the UTC hour: at UTC 10,
        // (51-10)%24-12 = 5 and 10+5 = 15; at UTC 0, 51%24-12 = -9, which gives 15 on the previous
        // day.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((51 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 - 12)));
        String sent = reply(RAVI + "~k7q", "namaste");
        // The default zone is restored at once so later steps and tests run in the usual zone.
        TimeZone.setDefault(zone);
        // Field 4 of the sent line holds the date and time; 16 is accepted too in case the hour
        // turns over during the run.
        assertTrue(sent, sent.startsWith("[hi] namaste\u236d") && sent.split("\u236d")[4].matches(".* 1[56]:.*"));
        // The suffix after "~" in the push title is stored in field 7 of the local chat list line.
        assertEquals("k7q", read("clist", RAVI).split("\u236d")[7]);
        assertTrue(((Map<?, ?>) db(RAVI_NODE + "/UnreadChats/CBox/" + MY_NUMBER)).containsValue(sent));
        assertTrue(read("cbox", RAVI).contains("\u236dnamaste\u236d"));
        assertTrue(read("chatorder", "chatlist").startsWith(RAVI));
        assertEquals("Sent", read("oMessageStatus", RAVI));
        waitFor(() -> db(MY_NODE + "/NotificationUpdate") != null);
        // Waits for a NotificationUpdate on this user's own node and requires it to report one
        // success.
        assertTrue(((String) db(MY_NODE + "/NotificationUpdate")).contains("\"success\":1"));
        assertTrue(shownFrom(RAVI).isEmpty());

        // A failed translation still sends the reply, untranslated.
        translationRefused();
        // Even after the translation is refused, the reply goes out as typed, without a language
        // tag.
        assertTrue(reply(RAVI, "later").startsWith("later\u236d"));
    }

    @Test
    public void ghostReplyStaysOffThisPhoneUnlessTheChatIsLegallyLocked() throws Exception {
        signedUp();
        write("Ghost", RAVI, "on");
        String sent = reply(RAVI, "secret");
        // With Ghost on, the sent line carries the "p~G~M~" marker in place of "#" and no local
        // chat file is written.
        assertTrue(sent, sent.startsWith("secret\u236d") && sent.contains("\u236dp~G~M~\u236d"));
        assertNull(read("cbox", RAVI));
        write("LegalMode", RAVI, "L~G~M");
        sent = reply(RAVI, "on record");
        // Legal mode replaces the ghost marker with "L~G~M" and the reply is kept locally again.
        assertTrue(sent, sent.contains("\u236dL~G~M\u236d") && !sent.contains("p~G~M~"));
        assertTrue(read("cbox", RAVI).contains("\u236don record\u236d"));
    }

    @Test
    public void firstStartSetsTheTwelveHourBackupAlarmWhichUploadsTheCache() throws Exception {
        signedUp();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Setting up the activity a first time must leave exactly one alarm scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Twelve hours is 43,200,000 ms.
        assertEquals(12 * 3600 * 1000L, alarm.getIntervalMs());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BackupReceiver.class)));
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second start does not add a second alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Deleting the upload first ensures that a successful download afterwards can only come
        // from this firing of the alarm.
        storage(ZIP).delete();
        alarms.fireAlarm(alarm);
        waitFor(() -> storage(ZIP).getBytes(Long.MAX_VALUE).isSuccessful());
        // The uploaded zip must contain the cached user name file.
        assertTrue(zipEntries(ZIP).contains("cache/UserName/Name"));
    }

    @Test
    public void bootReschedulesTheBackupWhichZipsIntoExternalStorageAndUploads() throws Exception {
        signedUp();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm removes the alarm the activity set, so any alarm found after the
        // boot broadcast must have been scheduled by it.
        alarms.getNextScheduledAlarm();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(12 * 3600 * 1000L, alarm.getIntervalMs());

        storage(ZIP).delete();
        alarms.fireAlarm(alarm);
        waitFor(() -> storage(ZIP).getBytes(Long.MAX_VALUE).isSuccessful());
        assertTrue(zipEntries(ZIP).contains("cache/MyNumber/Number"));
        File folder = new File(Environment.getExternalStorageDirectory(), "Vellavo");
        // The zip is built inside a "Vellavo" folder in external storage.
        assertTrue(folder.isDirectory());
        idle();
        // After a further idle the local zip has been removed from that folder.
        assertFalse(new File(folder, "bCompressed919876543210.zip").exists());
    }
}
