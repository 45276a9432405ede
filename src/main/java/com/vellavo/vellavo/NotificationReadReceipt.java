/*
 * Handles actions raised from message notifications and backup alarms: marking a chat as read,
 * sending an inline reply, and backing up the app cache. Mark-read and reply both reset small
 * per-contact state files under the cache directory, cancel the notification and write status
 * entries into Firebase Realtime Database under paths built from phone-number prefixes. A reply
 * first reads the recipient's push token from the database, then builds separator-delimited
 * records on a worker thread, stores them locally, writes an optionally translated copy into the
 * recipient's node and sends a push request. Backup zips the cache directory to external storage
 * and uploads it to Firebase Storage behind a progress notification. The reply steps share
 * instance fields, so the token lookup must run first.
 */
package com.vellavo.vellavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Expects intents carrying the extras "number", "smattername" and a numeric "id"; the id is parsed
 * before dispatch, so every action, backup ones included, needs a parsable id or the intent is
 * dropped.
 */
public class NotificationReadReceipt extends BroadcastReceiver {

    /**
     * Reply text is read from the RemoteInput results under this key.
     */
    String KEY_REPLY = "key_reply";
    /**
     * The four action strings below are the only ones onReceive acts on; any other action is
     * parsed and then ignored.
     */
    private static final String YES_ACTION =
            "com.vellavo.vellavo.YES";
    private static final String YES_REPLY =
            "com.vellavo.vellavo.YESREPLY";
    /**
     * Channel for the backup progress notification; it is created on API 26+ before each post.
     */
    private static final String CHANNEL_IDF = "sCloud";
    private static final String BACKUP_ACTION =
            "com.vellavo.vellavo.BACKUPACTION";
    private static final String BACKUP_RECEIVER = "com.vellavo.vellavo.BOOTRECEIVER";

    /**
     * Reply state shared between the token callback, the reply worker thread and AsyncTask
     * runnables; blockA/B/C come from the local number and rblockA/B/C from the recipient's, and
     * they are used as database path segments.
     */
    String myVellavoIDD, generalGhost, personalGhost, reToken, myLegalS = "", myPhoneNumberr, rePhoneNumberr, blockA, blockB, blockC, rblockA, rblockB, rblockC, newMessage, translationRet;
    /**
     * Id of the backup progress notification; every backup exit path, success or failure, cancels
     * this id.
     */
    private static final int nCid = 2349;

    String receiveProfilePic, reVellavoIDU;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as a missing id extra (NullPointerException) or a non-numeric one
        // (NumberFormatException), ends handling silently.
        try {
            String action = intent.getAction();

            String number = intent.getStringExtra("number");
            String name = intent.getStringExtra("smattername");
            String id = intent.getStringExtra("id");
            int idn = Integer.parseInt(Objects.requireNonNull(id));

            // The count is set to "0" and then executeMarkRead overwrites it with "-1", so the
            // final stored value for the full number is "-1".
            if (YES_ACTION.equals(action)) {
                updateNewMessageCount(context, number, 0);
                executeMarkRead(context, number);
                removeNotification(context, idn);
                deleteRelevantFiles(context, number);
            } else if (YES_REPLY.equals(action)) {
                CharSequence replyMessage = getReplyMessage(intent);
                updateNewMessageCount(context, number, 0);
                // Sending finishes later in a database callback, so the notification is cancelled
                // and files removed without waiting for it.
                getNotificationTokenandSendMessage(context, number, "" + replyMessage, name);
                removeNotification(context, idn);
                deleteRelevantFiles(context, number);
            } else if (BACKUP_RECEIVER.equals(action)) {
                executeAutoBackup(context);
            } else if (BACKUP_ACTION.equals(action)) {
                executeAutoBackup(context);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Posts the progress notification first, then zips the whole cache directory to external
     * storage and uploads it. If no stored number exists or zipping fails, the notification is
     * cancelled here; otherwise the upload listeners cancel it.
     */
    public void executeAutoBackup(Context context) {
        createMessageNotification(context);

        try {
            if (checkFileExist(context, "MyNumber", "Number")) {
                // Drops the first character of the stored number, so a line "+123456789" gives
                // "123456789" and the archive "bCompressed123456789.zip".
                String mynumber = getFirstLine(context, "MyNumber", "Number").substring(1);
                try {

                    String mPath = context.getCacheDir().toString();
                    // The mkdirs result is not checked; if the folder can't be made, the
                    // FileOutputStream throws and the catch cancels the notification.
                    new File(Environment.getExternalStorageDirectory() + "/Vellavo/").mkdirs();
                    FileOutputStream dest = new FileOutputStream(
                            Environment.getExternalStorageDirectory() + "/Vellavo/" + "bCompressed" + mynumber + ".zip");
                    ZipOutputStream out = new ZipOutputStream(dest);

                    File f = new File(mPath);

                    // finally releases both streams even if zipFile throws; the exception still
                    // reaches the catch that cancels the notification.
                    try {
                        zipFile(f, f.getName(), out);
                    } finally {
                        out.close();
                        dest.close();
                    }

                    File backupAttachment = new File(Environment.getExternalStorageDirectory() + "/Vellavo/" + "bCompressed" + mynumber + ".zip");
                    // The name is passed without ".zip"; uploadDefaultFile appends it both for the
                    // storage path and for the local file it deletes.
                    uploadDefaultFile(backupAttachment, "bCompressed" + mynumber, context);
                } catch (Exception e) {
                    removeNotification(context, nCid);
                }
            } else {
                removeNotification(context, nCid);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Posting again under the same id replaces any earlier backup notification.
     */
    public void createMessageNotification(Context context) {
        String msg = "sCloud P3 auto-backup processing...";

        createForegroundNotificationChannel(context);
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_IDF)
                .setContentTitle("Vellavo")
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_stat_ic_notification);

        Notification loadNotification = mBuilder.build();
        mNotifyMgr.notify(nCid, loadNotification);
    }

    /**
     * Channels only exist from API 26; below that the channel id given to NotificationCompat is
     * ignored. Re-creating an existing channel on each call is allowed by the platform.
     */
    private void createForegroundNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_IDF,
                    "Message Retrieving Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Drops the first character of the number before deleting, so these files are keyed by the
     * number without it. An empty number throws StringIndexOutOfBoundsException and a null one
     * NullPointerException, both caught in onReceive.
     */
    public void deleteRelevantFiles(Context context, String number) {
        number = number.substring(1);
        deleteFile(context, "NewMessageCount", number);
        deleteFile(context, "ActiveNotificationCountID", number);
        deleteFile(context, "ActiveNotifications", number);
    }

    /**
     * Nothing is deleted if the resolved path leaves the folder or the file is absent; errors are
     * swallowed.
     */
    public void deleteFile(Context context, String folder, String filename) {
        try {
            File file = new File(context.getCacheDir() + "/" + folder + "/", filename);
            if (isInside(new File(context.getCacheDir(), folder), file) && file.exists()) {
                file.delete();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Canonical paths resolve ".." and links, so a name like "../MyNumber/Number" resolves outside
     * the folder and returns false. The trailing separator keeps a sibling such as "cboxold" from
     * matching "cbox", and the folder itself never counts as inside. Canonicalisation errors throw
     * IOException to the caller.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns null when the intent carries no RemoteInput results.
     */
    private CharSequence getReplyMessage(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence(KEY_REPLY);
        }
        return null;
    }

    /**
     * Passing 1 increments the stored count (a file holding "3" becomes "4"); any other value
     * writes "0". A missing file counts as 0, and non-numeric content throws NumberFormatException
     * to the caller, even when resetting.
     */
    public void updateNewMessageCount(Context context, String number, int isInActiveNotifications) {
        int nca = 0;
        if (checkFileExist(context, "NewMessageCount", number)) {
            String resa = getFirstLine(context, "NewMessageCount", number);
            nca = Integer.parseInt(resa);
        }
        if (isInActiveNotifications == 1) {
            writetoFile(context, "NewMessageCount", number, (nca + 1) + "");
        } else {
            writetoFile(context, "NewMessageCount", number, "0");
        }
    }

    /**
     * Cancelling an id that is not showing has no effect.
     */
    public void removeNotification(Context context, int idn) {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            mNotifyMgr.cancel(idn);
        } catch (Exception ignored) {

        }
    }

    /**
     * Uses the default locale and time zone for the timestamp. The read time goes both into the
     * other party's database status entry and into the local oMessageStatus file, while the local
     * count is set to "-1".
     */
    public void executeMarkRead(Context context, String number) {
        SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String readTime = sdff.format(new Date());

        writetoFile(context, "NewMessageCount", number, "-1");
        updateFirebaseClientMessageStatusCBox(context, readTime, number);
        writetoFile(context, "oMessageStatus", number, readTime);
    }

    /**
     * Builds two records for the reply: msgg for the local chat store and newxxt for the
     * recipient. The name is taken as the recipient's id only when it is at most nine characters
     * and not "#". The database and network work is moved to a new thread because this runs from a
     * database callback.
     */
    public void executeDirectReply(Context context, String number, String message, String name) {
        reVellavoIDU = "#";

        String hmm = getHM();

        if (name.length() <= 9 && !name.equals("#")) {
            reVellavoIDU = name;
        }

        String newxxt;
        String msgg = "";

        // getFirstLine returns "" if no id file exists.
        myVellavoIDD = getFirstLine(context, "ID", "VellavoID");
        personalGhost = "#";
        generalGhost = "#";
        myLegalS = "#";

        // A per-contact ghost file takes precedence; only when it is absent is the general setting
        // consulted.
        if (checkFileExist(context, "Ghost", number)) {

            if (checkGhostMode(context, number)) {
                personalGhost = "p~G~M~";
            }

        } else {
            String ghostVAl = getFirstLine(context, "Ghost", "GeneralGhost");
            if (ghostVAl.equals("on")) {
                generalGhost = "p~G~M~";
            }
        }

        // Legal mode overrides both ghost markers back to "#".
        String legalVal = getFirstLine(context, "LegalMode", number);
        if (legalVal.contains("L~G~M")) {
            myLegalS = "L~G~M";
            personalGhost = "#";
            generalGhost = "#";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sentTime = sdf.format(new Date());

        // When the recipient has no id, the local id is also hidden in the outgoing record and in
        // the push title.
        if (reVellavoIDU.equals("#")) {
            myVellavoIDD = "#";
        }

        // Local record: two "#" fields, text, hour:minute, timestamp, both ghost markers,
        // recipient id, "#", "Sent" and the legal marker, each followed by the separator
        // character, so the record ends with a separator.
        msgg = "#\u236d#\u236d" + message + "\u236d" + hmm + "\u236d" + sentTime + "\u236d" + personalGhost + "\u236d" + generalGhost + "\u236d" + reVellavoIDU + "\u236d#\u236d" + "Sent" + "\u236d" + myLegalS + "\u236d";
        // Outgoing record starts with the message text; getTranslationandWriteIncomingMessage
        // depends on the text coming before the first separator. A message containing the
        // separator is translated only up to it.
        newxxt = message + "\u236d" + hmm + "\u236d#\u236d#\u236d" + sentTime + "\u236d" + personalGhost + "\u236d" + generalGhost + "\u236d" + myVellavoIDD + "\u236d#\u236d" + "Sent" + "\u236d" + myLegalS + "\u236d";

        String finalMsgg = msgg;
        String finalNewxxt = newxxt;
        // Exceptions on this thread are swallowed, so a failed send leaves no trace.
        Thread thread = new Thread() {
            public void run() {
                try {
                    onSendButtonB(context, finalNewxxt, finalMsgg);
                } catch (Exception ignored) {
                }
            }
        };
        thread.start();
    }

    /**
     * Both ghost markers use the same text, so either one skips all local storage. Status is
     * "Sent" or "No Internet" depending only on whether an active network exists at this moment;
     * the record is still written and pushed either way.
     */
    public void onSendButtonB(Context context, String alert, String msg) {
        if (!msg.contains("p~G~M~")) {
            writeCBox(context, rePhoneNumberr, msg);
            // Moves this contact to the top of the chat list before the latest-message file is
            // overwritten.
            checkChatOrder(context, rePhoneNumberr);
            writetoFile(context, "clist", rePhoneNumberr, msg);
        }

        if (isNetworkConnected(context)) {
            writetoFile(context, "oMessageStatus", rePhoneNumberr, "Sent");
            updateFirebaseClientMessageStatus(myPhoneNumberr, rePhoneNumberr, "Sent");
        } else {
            writetoFile(context, "oMessageStatus", rePhoneNumberr, "No Internet");
            updateFirebaseClientMessageStatus(myPhoneNumberr, rePhoneNumberr, "No Internet");
        }

        checkTranslationandSend(context, alert);

        // If no token was found, reToken is unset and the push fails inside its own try without
        // affecting the rest.
        String AUTH_KEY_FCM = context.getString(R.string.smatterdatabase);
        pushFCMNotification(context, AUTH_KEY_FCM, reToken);
    }

    /**
     * Splits each number into path prefixes: "123456789" gives "123", "4" and "45678". Numbers
     * shorter than eight characters throw StringIndexOutOfBoundsException. The fields set here are
     * read by every later reply step.
     */
    public void getNotificationTokenandSendMessage(Context context, String number, String newMessage, String name) {

        myPhoneNumberr = getFirstLine(context, "MyNumber", "Number");
        blockA = myPhoneNumberr.substring(0, 3);
        blockB = myPhoneNumberr.substring(3, 4);
        blockC = myPhoneNumberr.substring(3, 8);

        rePhoneNumberr = number;
        rblockA = rePhoneNumberr.substring(0, 3);
        rblockB = rePhoneNumberr.substring(3, 4);
        rblockC = rePhoneNumberr.substring(3, 8);

        this.newMessage = newMessage;

        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference("Database");
        DatabaseReference databaseRefToken = databaseRef.child("Number").child(rblockA).child(rblockB).child(rblockC).child(rePhoneNumberr).child("NotificationID");

        // Read the recipient's notification token once, then send the reply
        databaseRefToken.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An absent node stringifies to "null", which leaves reToken unset.
                String get = "" + dataSnapshot.getValue();
                String valueEx = "null";
                if (!get.equals(valueEx)) {
                    reToken = get;
                }
                // The reply is sent even when no token exists; only the push then fails. On
                // onCancelled nothing is sent.
                executeDirectReply(context, number, newMessage, name);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
            }
        });
    }

    /**
     * The recipient's language file decides translation; "Translation OFF", the placeholder
     * "Select Language" or an empty value send the record unchanged, and a read failure keeps
     * "Translation OFF".
     */
    public void checkTranslationandSend(Context context, String alopatt) {
        String selectedLanguage = "Translation OFF";
        try {
            selectedLanguage = getFirstLine(context, "ReSelectedLanguage", rePhoneNumberr);
        } catch (Exception ignored) {
        }

        if (selectedLanguage.equals("Translation OFF") || selectedLanguage.equals("Select Language") || selectedLanguage.length() == 0) {
            writeReIncomingMessage(alopatt);
        } else {
            getTranslationandWriteIncomingMessage(context, alopatt, getLangCode(selectedLanguage));
        }

    }

    /**
     * Splits at the first separator so only the message text is translated and the rest is
     * re-attached unchanged. Without a separator, indexOf gives -1, substring throws, and the
     * outer catch ends the method without writing anything. A failed translation call writes the
     * untranslated record instead.
     */
    public void getTranslationandWriteIncomingMessage(Context context, String alopatt, String toTranslateLanguageCode) {
        try {
            translationRet = alopatt;
            String firstPart = alopatt.substring(0, alopatt.indexOf("\u236d"));
            String secondPart = alopatt.substring(alopatt.indexOf("\u236d"));

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        TranslateOptions translateOptions = TranslateOptions.newBuilder().setApiKey(context.getString(R.string.smatterlgkey)).setHost(context.getString(R.string.translate_host)).build();
                        Translate translate = translateOptions.getService();

                        Translation translation = translate.translate(firstPart, Translate.TranslateOption.sourceLanguage(""), Translate.TranslateOption.targetLanguage(toTranslateLanguageCode));

                        writeReIncomingMessage(translation.getTranslatedText() + secondPart);
                    } catch (
                            Exception ignored) {
                        writeReIncomingMessage(alopatt);
                    }
                }
            });

        } catch (Exception ignored) {

        }
    }

    /**
     * Each line of Lang_Code is read as "name<tab>code"; the last line containing the language
     * wins, and "en" is the default. With a line "French\tfr", "French" yields "fr". A matching
     * line without a tab returns the whole line, because indexOf gives -1 and substring starts at
     * 0.
     */
    public static String getLangCode(String language) {
        String langCode = LanguageActivity.Lang_Code;
        String[] langCodeLines = langCode.split("\\r?\\n");
        String selected = "en";
        for (int i = 0; i < langCodeLines.length; i++) {
            if (langCodeLines[i].contains(language)) {
                String item = langCodeLines[i];
                item = item.substring(item.indexOf("\t") + 1);
                selected = item;
            }
        }
        return selected;
    }

    /**
     * Writes into the recipient's UnreadChats: CBox gets a new push() child, so entries accumulate
     * under unique time-ordered keys, while CList holds only the latest record per sender.
     * Requires the rblock fields and numbers from the token lookup.
     */
    public void writeReIncomingMessage(String message) {
        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference("Database");
        DatabaseReference databaseRef2 = databaseRef.child("Number").child(rblockA).child(rblockB).child(rblockC).child(rePhoneNumberr).child("UnreadChats");
        databaseRef2.child("CBox").child(myPhoneNumberr).push().setValue(message);
        databaseRef2.child("CList").child(myPhoneNumberr).setValue(message);
    }

    /**
     * The path uses the blockA/B/C fields derived from the local number, so myNumber must be that
     * same number.
     */
    public void updateFirebaseClientMessageStatus(String myNumber, String otherNumber, String status) {
        String knumb = myNumber;
        String knumb2 = otherNumber;
        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference("Database");
        DatabaseReference databaseRef3 = databaseRef.child("Number").child(blockA).child(blockB).child(blockC).child(knumb).child("MessageStatus").child(knumb2);
        String alopatt = status;
        databaseRef3.setValue(alopatt);
    }

    /**
     * Only checks that an active network exists, not that it reaches the internet.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Any stored value other than "off", including an empty or unreadable one, counts as on; a
     * missing file counts as off.
     */
    public boolean checkGhostMode(Context context, String number) {
        boolean check = false;
        String ghostVal = "off";

        if (checkFileExist(context, "Ghost", number)) {
            ghostVal = getFirstLine(context, "Ghost", number);
        }
        if (!ghostVal.equals("off")) {
            check = true;
        }
        return check;
    }

    /**
     * Appends each record after a newline, so the file starts with an empty line and holds one
     * record per line. Writes outside the cbox folder are refused.
     */
    public void writeCBox(Context context, String fileName, String datum) {
        try {
            File dir = new File(context.getCacheDir(), "cbox");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (
                Exception ignored) {

        }
        try {

            File file = new File(context.getCacheDir() + "/cbox/", fileName);
            if (!isInside(new File(context.getCacheDir(), "cbox"), file)) {
                return;
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            FileWriter fileWriter = null;
            try {

                fileWriter = new FileWriter(file, true);
                fileWriter.write("\n" + datum);
                fileWriter.close();
            } catch (IOException e) {

                e.printStackTrace();
                try {
                    fileWriter.close();
                } catch (IOException ex) {

                    ex.printStackTrace();
                }

            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs on an AsyncTask thread: POSTs a JSON data message to the URL from resources with a key
     * header, reads the whole response and stores it under the local number's NotificationUpdate
     * node. Any failure, including an unset token or an error status that makes getInputStream
     * throw, is swallowed.
     */
    public void pushFCMNotification(Context context, String AUTH_KEY_FCM, String USER_TOKEN) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(context.getString(R.string.fcm_send_url));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Authorization", "key=" + AUTH_KEY_FCM);
                    conn.setRequestProperty("Content-Type", "application/json");
                    // The title is the local number, with "~" and the id added only when the id
                    // was not hidden.
                    String title = myVellavoIDD.equals("#") ?
                            myPhoneNumberr : myPhoneNumberr + "~" + myVellavoIDD;
                    // The preview comes from the raw reply text, not from the formatted record.
                    String alopattt = transformMessageAttachment(newMessage);
                    JSONObject json = new JSONObject();
                    json.put("to", USER_TOKEN.trim());
                    JSONObject info = new JSONObject();
                    info.put("title", title);   // Notification title
                    info.put("body", alopattt); // Notification body
                    json.put("data", info);
                    JSONObject androiddd = new JSONObject();

                    info.put("priority", "high");
                    json.put("android", androiddd);

                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(json.toString());
                    wr.flush();
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader((conn.getInputStream())));

                    StringBuilder output = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        output.append(line);
                    }
                    br.close();
                    wr.close();

                    updateFirebase(context,"NotificationUpdate", output.toString());
                } catch (Exception ignored) {

                }
            }
        });

    }

    /**
     * Only text containing "¬" is treated as an attachment; its extension is taken from the last
     * dot and matched case-sensitively, so "a¬clip.mp4" becomes a video preview and ".JPG" stays
     * unchanged. Names containing ".doc" or ".ppt", such as ".docx", count as documents.
     * Attachment text with no dot throws from substring(-1).
     */
    public String transformMessageAttachment(String content) {
        String preview = content;
        if (content.contains("¬")) {
            String ext = content.substring(content.lastIndexOf("."));
            switch (ext) {
                case ".jpg":
                case ".png":
                case ".jpeg":
                    preview = "\uD83D\uDCF7 " + "Photo";
                    break;
                case ".mp4":
                case ".mpeg":
                case ".avi":
                    preview = "\uD83C\uDFA5 " + "Video";
                    break;
                case ".pdf":
                    preview = "\uD83D\uDCDD " + "Document";
                    break;
                default:
                    if (ext.contains(".doc") || ext.contains(".ppt")) {
                        preview = "\uD83D\uDCDD " + "Document";
                    }
                    break;
            }
        }
        return preview;
    }

    /**
     * Re-reads the local number and derives the same path prefixes as
     * getNotificationTokenandSendMessage, so it doesn't depend on the shared fields.
     */
    public void updateFirebase(Context context, String uid, String val) {
        String myNumber = getFirstLine(context, "MyNumber", "Number");
        String blockA2 = myNumber.substring(0, 3);
        String blockB2 = myNumber.substring(3, 4);
        String blockC2 = myNumber.substring(3, 8);

        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference("Database");
        DatabaseReference databaseRef2 = databaseRef.child("Number").child(blockA2).child(blockB2).child(blockC2).child(myNumber);
        databaseRef2.child(uid).setValue(val);
    }

    /**
     * Formats and re-parses the current time, then reads local hours and minutes; minutes are
     * zero-padded and hours are not, so 9:05 gives "9:05" and 14:30 gives "14:30".
     */
    public String getHM() {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = sdf.format(new Date());
            date = sdf.parse(dateStr);
        } catch (Exception ignored) {

        }
        int myMinutes = date.getMinutes();
        String myMins = "" + myMinutes;
        if (myMins.length() == 1) {
            myMins = "0" + myMins;
        }
        int myHours = date.getHours();

        String txx = myHours + ":" + myMins;

        return txx;
    }

    /**
     * Returns false for a path outside the folder, a missing file or any I/O error.
     */
    public boolean checkFileExist(Context context, String folder, String fileName) {
        boolean check = false;
        try {
            File file = new File(context.getCacheDir() + "/" + folder + "/", fileName);
            if (isInside(new File(context.getCacheDir(), folder), file) && file.exists()) {
                check = true;
            } else {
                check = false;
            }
        } catch (Exception ignored) {

        }
        return check;
    }

    /**
     * Returns "" for a path outside the folder or any read error such as a missing file, and null
     * for an empty file, since readLine then returns null.
     */
    public String getFirstLine(Context context, String folderName, String filename) {
        String finalResult = "";

        try {
            File file = new File(context.getCacheDir() + "/" + folderName + "/", filename);
            if (!isInside(new File(context.getCacheDir(), folderName), file)) {
                return finalResult;
            }
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String firstLine = bufferedReader.readLine();
            try {
                bufferedReader.close();
            } catch (Exception ignored) {

            } finally {
                bufferedReader.close();
            }
            finalResult = firstLine;
        } catch (Exception ignored) {

        }
        return finalResult;
    }

    /**
     * Writes into the other party's MessageStatus under the local number, the reverse of
     * updateFirebaseClientMessageStatus, which writes into the local number's own node.
     */
    public void updateFirebaseClientMessageStatusCBox(Context context, String tag, String thatNumber) {
        String knumb = getFirstLine(context, "MyNumber", "Number");
        String knumb2 = thatNumber;

        String blockAb = knumb2.substring(0, 3);
        String blockBb = knumb2.substring(3, 4);
        String blockCb = knumb2.substring(3, 8);

        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference("Database");
        DatabaseReference databaseRef3 = databaseRef.child("Number").child(blockAb).child(blockBb).child(blockCb).child(knumb2).child("MessageStatus").child(knumb);
        String alopatt = tag;
        databaseRef3.setValue(alopatt);
    }

    /**
     * Replaces the file's whole content with datum, creating the folder and file if needed; writes
     * outside the folder are refused and errors are swallowed.
     */
    public void writetoFile(Context context, String folder, String filename, String datum) {
        try {
            File dir = new File(context.getCacheDir(), folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception ignored) {

        }
        try {
            File file = new File(context.getCacheDir() + "/" + folder + "/", filename);
            if (!isInside(new File(context.getCacheDir(), folder), file)) {
                return;
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            FileWriter fileWriter = null;
            try {

                fileWriter = new FileWriter(file, false);
                fileWriter.write(datum);
                fileWriter.close();
            } catch (Exception e) {

                fileWriter.close();
            } finally {
                fileWriter.close();
            }
        } catch (
                Exception ignored) {

        }
    }

    /**
     * Recreates chatlist with one number per line, in list order.
     */
    public void updateChatOrder(Context context, ArrayList<String> neww) {
        try {
            File dir = new File(context.getCacheDir(), "chatorder");
            if (!dir.exists()) {
                dir.mkdir();
            }

        } catch (
                Exception ignored) {

        }
        try {
            File file = new File(context.getCacheDir() + "/chatorder/", "chatlist");

            if (file.exists()) {
                file.delete();
                file.createNewFile();
            } else {
                file.createNewFile();
            }

            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(file, true);
                StringBuilder building = new StringBuilder();
                for (int i = 0; i < neww.size(); i++) {
                    building.append(neww.get(i)).append("\n");
                }

                fileWriter.write(building.toString());
                fileWriter.close();
            } catch (Exception e) {

                fileWriter.close();
            }
        } catch (
                Exception ignored) {

        }
    }

    /**
     * Builds the list with the current number first, followed by the stored entries minus any
     * copies of it, so the contact moves to the top: "B, A, C" with A becomes "A, B, C". A read
     * failure leaves only the current number in the list that is written back.
     */
    public void checkChatOrder(Context context, String currentChatNumber) {
        ArrayList<String> chatorderr = new ArrayList<>();
        chatorderr.add(currentChatNumber);
        File dir = new File(context.getCacheDir(), "chatorder");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(context.getCacheDir() + "/chatorder/", "chatlist");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (
                    Exception ignored) {

            }
        }
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {

                if (!line.equals(currentChatNumber)) {
                    chatorderr.add(line);
                }

            }
            try {
                bufferedReader.close();
            } catch (Exception ignored) {

            } finally {
                bufferedReader.close();
            }
        } catch (
                Exception ignored) {

        }
        updateChatOrder(context, chatorderr);
    }

    /**
     * Entry names start with the cache folder's own name. Hidden files are skipped, and folders
     * get an entry ending in "/". Children whose names contain any of the listed substrings are
     * excluded at every depth, together with everything beneath them.
     */
    private void zipFile(File folderPath, String filePath, ZipOutputStream zip) throws IOException {
        if (folderPath.isHidden()) {
            return;
        }
        if (folderPath.isDirectory()) {
            if (filePath.endsWith("/")) {
                zip.putNextEntry(new ZipEntry(filePath));
                zip.closeEntry();
            } else {
                zip.putNextEntry(new ZipEntry(filePath + "/"));
                zip.closeEntry();
            }
            File[] children = folderPath.listFiles();
            for (File childFile : children) {

                if (!childFile.getName().contains("image_manager") && !childFile.getName().contains("ProfilePicture") && !childFile.getName().contains("Notification") && !childFile.getName().contains("Alarm") && !childFile.getName().contains("MessageStatus")) {
                    zipFile(childFile, filePath + "/" + childFile.getName(), zip);
                }
            }
            return;
        }
        FileInputStream fis = new FileInputStream(folderPath);
        ZipEntry zipEntry = new ZipEntry(filePath);
        try {
            zip.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // read returns -1 at end of file; zero-length reads simply loop. Each new putNextEntry
            // closes the previous entry.
            while ((length = fis.read(bytes)) >= 0) {
                zip.write(bytes, 0, length);
            }
        } finally {
            fis.close();
        }
    }

    /**
     * Streams the local zip to Chats/<att>.zip in Firebase Storage. On success or failure the
     * stream is closed, the local zip deleted and the progress notification cancelled. Setup
     * errors, such as a missing file, are swallowed and leave the notification showing.
     */
    public void uploadDefaultFile(File backupAttachment, String att, Context context) {
        try {
            // Get a reference to store file at Chats/<FILENAME>
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            FileInputStream inputStream = new FileInputStream(backupAttachment);

            // Upload file to Firebase Storage
            StorageReference photoRef = storageRef.child("Chats/" + att + ".zip");

            UploadTask uploadTask = photoRef.putStream(inputStream);

            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    try {
                        inputStream.close();
                        File file = new File(Environment.getExternalStorageDirectory() + "/Vellavo/" + att + ".zip");
                        file.delete();
                    } catch (Exception ignored) {

                    }
                    try {
                        removeNotification(context, nCid);
                    } catch (Exception ignored) {

                    }
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    try {
                        inputStream.close();
                        File file = new File(Environment.getExternalStorageDirectory() + "/Vellavo/" + att + ".zip");
                        file.delete();
                    } catch (Exception ignored) {

                    }
                    removeNotification(context, nCid);
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    long size = taskSnapshot.getTotalByteCount();
                    // Checked on every progress event: above this byte count the local zip is
                    // deleted and the upload cancelled.
                    if (size > 206420000)//196 MB
                    {
                        try {
                            File file = new File(Environment.getExternalStorageDirectory() + "/Vellavo/" + att + ".zip");
                            file.delete();
                        } catch (Exception ignored) {

                        }
                        uploadTask.cancel();
                    }
                }
            });
        } catch (Exception ignored) {

        }
    }
}
