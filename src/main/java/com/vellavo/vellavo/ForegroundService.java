/*
 * Handles one incoming message per start: the "title" intent extra is the sender number,
 * optionally followed by "~" and a vellavo ID, and the "body" extra is the text. onStartCommand
 * records the message through finishAdditionalEntries, which appends it to a per-sender file in
 * the cache folder ActiveNotifications. createNewMessageNotification then updates status files and
 * Firebase, picks a display name and hands off through sendNotificationtobar to
 * createNotificationGroup, which rebuilds one notification per sender from every line of that
 * file. The fields context, cName, vellavoID and finalSum carry state between these methods, and
 * context must be set in onStartCommand before any helper that reads files through it. Each file
 * helper keeps its path inside its cache subfolder through isInFolder, and the service stops
 * itself after trying to post, or two seconds after the start.
 */
package com.vellavo.vellavo;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ForegroundService extends Service {
    /**
     * Serves as both the ID and the visible name of the default-importance channel for the
     * foreground status notification, which is kept apart from the per-sender message channels.
     */
    public static final String CHANNEL_IDF = "nMessage";
    /**
     * Assigned at the start of onStartCommand; getFirstLine, checkFileExist,
     * getDesignedMessagingStyle and the notification code read it, so none of them can run before
     * that assignment.
     */
    Context context;
    String body, title;
    AudioManager audioManager;
    private static final String YES_ACTION = "com.vellavo.vellavo.YES";
    private static final String YES_REPLY = "com.vellavo.vellavo.YESREPLY";
    /**
     * Overwritten for each message by createNewMessageNotification, where every branch assigns it
     * before it is used.
     */
    private String cName = "No";
    /**
     * Result slot of the recursive findSum; loadProfilePicture reads it right after the call.
     */
    private String finalSum = "";

    /**
     * Key of the RemoteInput on the REPLY action; the typed reply is delivered in the broadcast's
     * remote-input results under this key.
     */
    String KEY_REPLY = "key_reply";
    /**
     * "#" is the sentinel for no vellavo ID, tested by createNewMessageNotification when it picks
     * the name.
     */
    String vellavoID = "#";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The title may carry "~suffix" after the number. Without the suffix, vellavoID keeps its
     * default "#", which later code takes to mean no vellavo ID.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //assigning variables
        context = getApplicationContext();
        body = intent.getStringExtra("body");
        title = intent.getStringExtra("title");
        // Reset on every start because the field outlives a single command; without it, a suffix
        // from an earlier message would label a later message that has none.
        vellavoID = "#";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //create notification channel
            createNotificationChannel();
            Intent notificationIntent = new Intent(this, MainActivity.class);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification =
                    new NotificationCompat.Builder(this, CHANNEL_IDF)
                            .setContentTitle("Vellavo")
                            .setContentText("Checking for new Messages")
                            .setSmallIcon(R.drawable.ic_stat_ic_notification)
                            .setContentIntent(pendingIntent)
                            .build();

            // ID 1 does not clash with message notifications, whose counter gives 0 first and then
            // 2, 3 and so on. stopForeground(true) in createNotificationGroup removes this
            // notification.
            startForeground(1, notification);
        }

        //check for vellavo ID Logic..
        try {
            //smartID in current logic is represented as ~vellavoID
            //full contact number is - title
            //However for vellavo ID the databse is not changing..
            //We are just adding vellavoID next to contact number
            //Here we are just appeding smmater ID but we are not using it for database purposes
            if (title.contains("~")) {
                // The suffix is taken before the title is cut, because cutting first would lose
                // it. Example: "+15550001~ab" gives vellavoID "ab" and title "+15550001".
                vellavoID = title.substring(title.indexOf("~") + 1);
                title = title.substring(0, title.indexOf("~"));
            }
        } catch (Exception e) {
            //do nothing
        }

        // Must run before createNewMessageNotification, because the messaging style reads back the
        // ActiveNotifications line appended here; in the other order, the new message would be
        // missing from the notification.
        finishAdditionalEntries(title, body);
        createNewMessageNotification(title, body, vellavoID);


        //wait for 2 seconds. then stop the service..
        try {
            // Handler() binds to the calling thread's looper, which is the main thread, since
            // onStartCommand runs there. createNotificationGroup already calls stopSelf, but an
            // exception inside createNewMessageNotification can skip that call, and this delayed
            // stop still ends the service.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    stopSelf();
                }
            }, 2000);
        } catch (Exception e) {
            //do nothing
        }

        // If the process is killed, the system does not restart the service to redeliver this
        // intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creating a channel whose ID already exists leaves that channel's importance as it was, so on
     * repeated starts the channel keeps its settings.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_IDF, CHANNEL_IDF, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * naya is "number¬body". old is "body¬milliseconds~number": with body "hi", 5000 ms and number
     * "+15550001" it is "hi¬5000~+15550001". The chat file is named after the number without its
     * first character. The parser splits at the first "¬" and "~". The body's line breaks are
     * kept as "<br />", as in the chat files, so each message stays on one line.
     */
    public void finishAdditionalEntries(String number, String smsbody) {
        String naya = number + "¬" + smsbody;
        // writeNotifications appends old, so the per-sender file gains one line per message. naya
        // goes through writetoFile, which overwrites, so NewNotification holds only the latest
        // message.
        String old = smsbody.replace("\n", "<br />") + "¬" + System.currentTimeMillis() + "~" + number;

        //update database of new notification
        writetoFile("Notification", "NewNotification", naya);
        //update database of all chats pending for notification
        writeNotifications("ActiveNotifications", number.substring(1), old);
    }

    /**
     * Picks the display name. Numbers longer than 14 characters become "Private Number". A saved
     * contact with no vellavo ID uses text after "#" in its liveContacts line. A vellavo ID
     * becomes "SM <id>". Anything else shows the raw number.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNewMessageNotification(String number, String smsbody, String vellavoId) {
        // Any exception ends this method quietly, skipping every later step, including the
        // notification; a failed notification text update alone is passed over.
        try {
            //set outbox status as Delivered
            writetoFile("oMessageStatus", number, "Delivered");
            //set own message status to Nil
            writetoFile("ownMessageStatus", number, "Nil");
            //update firebase that message is delivered
            updateFirebaseClientMessageStatus(number);
            // Checked first, so a long number is labelled private even when a contact file or
            // vellavo ID exists. Example: a 15-character number shows "Private Number" and gets a
            // notification without reply actions.
            if (number.length() > 14) {
                cName = "Private Number";
            } else if (checkFileExist("liveContacts", number) && vellavoId.equals("#")) {
                // getFirstLine returns null for an empty file; the substring below then throws,
                // which ends this method before any notification.
                String cNameTemp = getFirstLine("liveContacts", number);
                // Takes the text after the first "#": "x#Alice" gives "Alice". With no "#",
                // indexOf is -1, so the whole line is used.
                cName = cNameTemp.substring(cNameTemp.indexOf("#") + 1);

            } else if (!vellavoId.equals("#")) {
                cName = "SM " + vellavoId;
            } else {
                cName = number;
            }
            //update firebase that Notification is shown.. and notification text
            try {
                // The three parts are joined with no separator: "+15550001", "Alice" and "hi" give
                // "+15550001Alicehi".
                updateFirebase(number + cName + smsbody);
            } catch (Exception e) {
            }
            // The resource from loadProfilePicture becomes both the large icon and the Person icon
            // in the messaging style.
            sendNotificationtobar(cName, smsbody, loadProfilePicture(number), number, vellavoId);

        } catch (Exception e) {

        }
    }

    private void sendNotificationtobar(String cName, String smsbody, int picture, String number, String vellavoId) {
        // The sender number without its first character serves as the ActiveNotifications file
        // name, the notification group and the channel ID, so each sender gets a channel of their
        // own.
        String groupIDGlobal = number.substring(1);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri notificationSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.inquisitiveness);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The string resource gives the channel's visible name, and the sender key gives its
            // ID. Android fixes sound, lights and importance once a channel ID exists, so edits
            // here reach only senders whose channel is created afterwards.
            String CHANNEL_ID = context.getString(R.string.default_notification_channel_id);
            NotificationChannel channel = new NotificationChannel(groupIDGlobal, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.enableLights(true);
            channel.setLightColor(Color.rgb(255, 165, 0));
            channel.setShowBadge(true);
            // From API 26 this channel sound is the one that plays; the builder's setSound in
            // createNotificationGroup applies only on older versions.
            channel.setSound(notificationSound, audioAttributes);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);


        }
        createNotificationGroup(notificationManager, cName, smsbody, picture, number, vellavoId);


    }

    /**
     * Allocates a notification ID, replaces the sender's earlier notification, builds the new one,
     * plays sound or vibration by ringer mode, posts it and stops the service.
     */
    public void createNotificationGroup(NotificationManager notificationManager, String cName, String smsbody, int picture, String number, String vellavoId) {
        int priority;
        int currentNotificationID;
        // Priority matters only below API 26; from there, the channel importance set in
        // sendNotificationtobar decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            priority = NotificationCompat.PRIORITY_HIGH;
        } else {
            priority = NotificationCompat.PRIORITY_LOW;
        }
        String notificationGroupID = number.substring(1);
        int notificationID;

        // Counter trace: with no TotalCount file the ID is 0 and 1 is stored; the next message
        // reads 1 and gets ID 2, then 3, and so on. The sender's own ID goes into
        // ActiveNotificationCountID so that their next message can cancel it.
        if (checkFileExist("ActiveNotification", "TotalCount")) {
            // Runs before the new ID is stored, so it cancels the sender's previous notification,
            // not the one about to be posted; the sender keeps a single notification listing every
            // stored line.
            cancelExistingNotification(notificationGroupID);
            String temp = getFirstLine("ActiveNotification", "TotalCount");
            // An empty or non-numeric count makes parseInt throw outside any catch in this method,
            // so createNewMessageNotification's catch ends the work before a notification or
            // stopSelf.
            currentNotificationID = Integer.parseInt(temp);
            currentNotificationID = currentNotificationID + 1;
            writetoFile("ActiveNotification", "TotalCount", currentNotificationID + "");
            writetoFile("ActiveNotificationCountID", notificationGroupID, currentNotificationID + "");
            notificationID = currentNotificationID;
        } else {
            writetoFile("ActiveNotification", "TotalCount", "1");
            // The very first notification gets ID 0 while TotalCount becomes 1, which is why later
            // IDs start at 2.
            writetoFile("ActiveNotificationCountID", notificationGroupID, "0");
            notificationID = 0;
        }

        Notification notification = null;
        try {
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // On a locked screen, a full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on
            // when it is acquired; it is released straight away.
            if (myKM.inKeyguardRestrictedInputMode()) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "MyApp::VellavoNotification");
                wakeLock.acquire(3000);
                wakeLock.release();
            }
            Intent intent = new Intent(context, MainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP together, a MainActivity already at the top of the
            // task is reused instead of a new copy being stacked on it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);

            if (cName.equals("Private Number")) {
                // getDesignedMessagingStyle is called while either branch is built, so each
                // notification also rewrites the sender's NewMessageCount file. Private numbers
                // get no MARK READ or REPLY action.
                notification = new NotificationCompat.Builder(context, notificationGroupID)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), picture))
                        .setStyle(getDesignedMessagingStyle(notificationGroupID, picture, cName, number))
                        .setGroup(notificationGroupID)
                        .setGroupSummary(true)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(priority)
                        .setContentTitle(cName)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.inquisitiveness))
                        .setContentText(smsbody)
                        .setContentIntent(fullScreenPendingIntent)
                        .build();
            } else {
                // Both broadcasts share request code notificationID but differ in action, so they
                // are separate PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of an
                // existing one with the same action and code.
                Intent yesReceive = new Intent(context, NotificationReadReceipt.class);
                yesReceive.putExtra("number", number);
                yesReceive.putExtra("id", notificationID + "");
                yesReceive.setAction(YES_ACTION);
                PendingIntent mReadPendingIntent = PendingIntent.getBroadcast(context, notificationID, yesReceive, PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteInput remoteInput = new RemoteInput.Builder(KEY_REPLY).setLabel("Vellavo").build();
                Intent yesReceiveReply = new Intent(context, NotificationReadReceipt.class);
                yesReceiveReply.setAction(YES_REPLY);
                yesReceiveReply.putExtra("number", number);
                yesReceiveReply.putExtra("id", notificationID + "");
                // Carries the vellavo ID, or "#" when the sender has none.
                yesReceiveReply.putExtra("smattername", vellavoId);
                PendingIntent mReplyReadPendingIntent = PendingIntent.getBroadcast(context, notificationID, yesReceiveReply, PendingIntent.FLAG_UPDATE_CURRENT);

                // Typed text comes back through the RemoteInput, and setAllowGeneratedReplies lets
                // the system offer suggested replies on this action.
                NotificationCompat.Action replyAction =
                        new NotificationCompat.Action.Builder(android.R.drawable.sym_action_chat, "REPLY", mReplyReadPendingIntent)
                                .addRemoteInput(remoteInput)
                                .setAllowGeneratedReplies(true)
                                .build();

                notification = new NotificationCompat.Builder(context, notificationGroupID)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), picture))
                        .addAction(R.drawable.cboxback, "MARK READ", mReadPendingIntent)
                        .addAction(replyAction)
                        .setStyle(getDesignedMessagingStyle(notificationGroupID, picture, cName, number))
                        .setGroup(notificationGroupID)
                        .setGroupSummary(true)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(priority)
                        .setContentTitle(cName)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.inquisitiveness))
                        .setContentText(smsbody)
                        .setContentIntent(fullScreenPendingIntent)
                        .build();

            }

            try {
                //play buzzer
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The music volume read here is raised to maximum below and restored by
                // playNotificationSound when playback completes. Silent mode does nothing, and
                // vibrate mode only vibrates.
                int intMyStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int MaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        simpleVibrate();
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        // Flag 0 changes the volume without showing the system volume bar.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MaxVolume, 0);
                        playNotificationSound(audioManager, intMyStreamVolume);
                        simpleVibrate();
                        break;
                }
            } catch (Exception ex) {
                //do nothing
            }
            // Placed after the sound block's own try, so a failure in sound or vibration still
            // posts the notification, while a failure during building skips it.
            notificationManager.notify(notificationID, notification);

        } catch (Exception e) {
            //do nothing
        }

        try {
            // stopForeground(true) removes the ID 1 status notification; the message notification
            // has its own ID and stays.
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * MediaPlayer.create returns null if the resource cannot be prepared; start then throws into
     * the caller's catch. The listener restores the volume passed in and releases the player, so
     * each message uses its own player.
     */
    public void playNotificationSound(AudioManager audioManager, int intMyStreamVolume) {
        MediaPlayer mediaPlayer;
        mediaPlayer = MediaPlayer.create(context, R.raw.inquisitiveness);
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intMyStreamVolume, 0);
                } catch (Exception ex) {
                    //do nothing
                }
                mediaPlayer.release();

            }
        });
    }

    public void simpleVibrate() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 700 ms one-shot at default amplitude; the else branch gives the same length on
            // older versions.
            v.vibrate(VibrationEffect.createOneShot(700, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            v.vibrate(700);
        }
    }

    /**
     * Reads each non-empty line of ActiveNotifications/<fileName> as "body¬milliseconds~number" and
     * builds a style for 1 to 6 messages. Any other count returns null, so the notification has no
     * messaging style.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public NotificationCompat.MessagingStyle getDesignedMessagingStyle(String fileName, int picture, String cName, String number) {
        ArrayList<String> smessage = new ArrayList<>();
        ArrayList<String> stime = new ArrayList<>();
        int totalArraySize = 0;
        NotificationCompat.MessagingStyle inBoxStyle = null;
        try {
            // Same folder and name that finishAdditionalEntries appended to, since fileName is the
            // sender number without its first character.
            File file = new File(context.getCacheDir() + "/" + "ActiveNotifications" + "/", fileName);
            // A name that resolves outside the folder throws, which leaves no style and a stored
            // count of -1.
            if (!isInFolder("ActiveNotifications", file)) {
                throw new IOException(file.getPath());
            }
            FileReader fileReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileReader);
            String line;
            while ((line = reader.readLine()) != null) {
                //empty lines are being appended, hence exclude empty lines
                if (line.length() != 0) {
                    // Parses up to the first "¬" and "~": "a<br />b¬5000~+15550001" gives the text
                    // "a\nb" and the time "5000". A line lacking "¬" or "~" throws, which drops
                    // the whole style.
                    smessage.add(line.substring(0, line.indexOf("¬")).replace("<br />", "\n"));
                    stime.add(line.substring(line.indexOf("¬") + 1, line.indexOf("~")));
                    totalArraySize = totalArraySize + 1;
                }
            }
            reader.close();

            Person person = new Person.Builder()
                    .setIcon(IconCompat.createWithResource(context, picture))
                    .setName(cName)
                    .build();

            // Each count has its own builder; with zero lines or more than six lines, inBoxStyle
            // stays null.
            if (totalArraySize == 1) {
                inBoxStyle = addOneMessage(person, smessage, stime, cName);
            } else if (totalArraySize == 2) {
                inBoxStyle = addTwoMessages(person, smessage, stime, cName);
            } else if (totalArraySize == 3) {
                inBoxStyle = addThreeMessages(person, smessage, stime, cName);
            } else if (totalArraySize == 4) {
                inBoxStyle = addFourMessages(person, smessage, stime, cName);
            }
            if (totalArraySize == 5) {
                inBoxStyle = addFiveMessages(person, smessage, stime, cName);
            }
            if (totalArraySize == 6) {
                inBoxStyle = addSixMessages(person, smessage, stime, cName, totalArraySize + "");
            }


        } catch (Exception ex) {
            //do nothing
        }

        // Stores the count minus one, so three lines give "2"; if no line was read, including
        // after a failed read, the value is "-1".
        int currentSize = totalArraySize - 1;//very important starts with 0
        writetoFile("NewMessageCount", number, currentSize + "");
        return inBoxStyle;

    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public void cancelExistingNotification(String notificationGroupID) {
        try {

            String tempID = getFirstLine("ActiveNotificationCountID", notificationGroupID);
            int currentNotificationIDTemp = Integer.parseInt(tempID);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(currentNotificationIDTemp);

        } catch (Exception ex) {
            //do nothing
        }
    }


    /**
     * Each builder attributes every message to the same Person with its stored millisecond time,
     * and the conversation title states how many messages there are.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public NotificationCompat.MessagingStyle addOneMessage(Person person, ArrayList<String> smessage, ArrayList<String> stime, String name) {
        return new NotificationCompat.MessagingStyle(person)
                .setConversationTitle("New message from " + name)
                .addMessage(smessage.get(0), Long.parseLong(stime.get(0)), person);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public NotificationCompat.MessagingStyle addTwoMessages(Person person, ArrayList<String> smessage, ArrayList<String> stime, String name) {
        return new NotificationCompat.MessagingStyle(person)
                .setConversationTitle("2 new messages from " + name)
                .addMessage(smessage.get(0), Long.parseLong(stime.get(0)), person)
                .addMessage(smessage.get(1), Long.parseLong(stime.get(1)), person);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public NotificationCompat.MessagingStyle addThreeMessages(Person person, ArrayList<String> smessage, ArrayList<String> stime, String name) {
        return new NotificationCompat.MessagingStyle(person)
                .setConversationTitle("3 new messages from " + name)
                .addMessage(smessage.get(0), Long.parseLong(stime.get(0)), person)
                .addMessage(smessage.get(1), Long.parseLong(stime.get(1)), person)
                .addMessage(smessage.get(2), Long.parseLong(stime.get(2)), person);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public NotificationCompat.MessagingStyle addFourMessages(Person person, ArrayList<String> smessage, ArrayList<String> stime, String name) {
        return new NotificationCompat.MessagingStyle(person)
                .setConversationTitle("4 new messages from " + name)
                .addMessage(smessage.get(0), Long.parseLong(stime.get(0)), person)
                .addMessage(smessage.get(1), Long.parseLong(stime.get(1)), person)
                .addMessage(smessage.get(2), Long.parseLong(stime.get(2)), person)
                .addMessage(smessage.get(3), Long.parseLong(stime.get(3)), person);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public NotificationCompat.MessagingStyle addFiveMessages(Person person, ArrayList<String> smessage, ArrayList<String> stime, String name) {
        return new NotificationCompat.MessagingStyle(person)
                .setConversationTitle("5 new messages from " + name)
                .addMessage(smessage.get(0), Long.parseLong(stime.get(0)), person)
                .addMessage(smessage.get(1), Long.parseLong(stime.get(1)), person)
                .addMessage(smessage.get(2), Long.parseLong(stime.get(2)), person)
                .addMessage(smessage.get(3), Long.parseLong(stime.get(3)), person)
                .addMessage(smessage.get(4), Long.parseLong(stime.get(4)), person);
    }

    /**
     * Unlike the smaller builders, this one takes the title count from the caller, which passes
     * "6".
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public NotificationCompat.MessagingStyle addSixMessages(Person person, ArrayList<String> smessage, ArrayList<String> stime, String name, String totalCount) {
        return new NotificationCompat.MessagingStyle(person)
                .setConversationTitle(totalCount + " new messages from " + name)
                .addMessage(smessage.get(0), Long.parseLong(stime.get(0)), person)
                .addMessage(smessage.get(1), Long.parseLong(stime.get(1)), person)
                .addMessage(smessage.get(2), Long.parseLong(stime.get(2)), person)
                .addMessage(smessage.get(3), Long.parseLong(stime.get(3)), person)
                .addMessage(smessage.get(4), Long.parseLong(stime.get(4)), person)
                .addMessage(smessage.get(5), Long.parseLong(stime.get(5)), person);
    }


    /**
     * Writes "\n" before the text, so the file's first line is empty and each message sits on its
     * own line; readers skip empty lines for this reason. If the FileWriter cannot open, writer
     * stays null and close throws into the outer catch, so nothing is written.
     */
    public void writeNotifications(String folderName, String fileName, String text) {
        try {
            File file;

            try {
                File folder = new File(getCacheDir(), folderName);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            } catch (Exception ex) {
                //do nothing
            }

            try {
                file = new File(getCacheDir() + "/" + folderName + "/", fileName);
                if (!isInFolder(folderName, file)) {
                    return;
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (Exception ex) {
                //do nothing
                return;
            }

            //now write data
            FileWriter writer = null;
            try {
                writer = new FileWriter(file, true);
                writer.write("\n" + text);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception ex) {
            //do nothing
        }

    }


    /**
     * Overwrites the whole file, so each file written here holds one value at a time, read back
     * with getFirstLine.
     */
    public void writetoFile(String folderName, String fileName, String text) {

        //create folder
        try {
            File folder = new File(getCacheDir(), folderName);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } catch (Exception ex) {
            //do nothing
        }

        //create file
        try {
            File file = new File(getCacheDir() + "/" + folderName + "/", fileName);
            if (!isInFolder(folderName, file)) {
                return;
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            //now write data
            FileWriter writer = null;
            try {
                writer = new FileWriter(file, false);
                writer.write(text);

            } catch (Exception e) {
                //do nothing
            } finally {
                try {
                    writer.close();
                } catch (Exception e) {
                    //do nothing
                }

            }
        } catch (Exception ex) {
            //do nothing
        }


    }

    /**
     * Returns "" when the file is missing, unreadable or outside the folder, and null when the
     * file exists but is empty, because readLine returns null there.
     */
    public String getFirstLine(String folderName, String fileName) {
        String firstLine = "";
        try {
            File file = new File(context.getCacheDir() + "/" + folderName + "/", fileName);
            if (!isInFolder(folderName, file)) {
                return firstLine;
            }
            FileReader fileReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileReader);
            try {
                firstLine = reader.readLine();
            } finally {
                try {
                    reader.close();
                } catch (Exception e) {
                    //do nothing
                }
            }

        } catch (Exception ex) {
            //do nothing
        }
        return firstLine;
    }


    private boolean checkFileExist(String folderName, String fileName) {
        boolean ch = false;
        try {
            File file = new File(context.getCacheDir() + "/" + folderName + "/", fileName);
            // isInFolder is checked first, so a name that escapes the folder reports false without
            // looking at that file.
            ch = isInFolder(folderName, file) && file.exists();
        } catch (Exception e) {
            //do nothing
        }
        return ch;
    }

    private boolean isInFolder(String folderName, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so "../MyNumber/Number" inside
        // ActiveNotifications fails the check. The appended separator stops a sibling folder such
        // as ActiveNotifications2 from matching as a prefix.
        String folderPath = new File(getCacheDir(), folderName).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    int loadProfilePicture(String number) {

        int DrawableLetterPicture = 0;

        // Drops the first character. Example: "+15550001" keeps "15550001", whose digits sum to 17
        // and then 8, giving smatterc8.
        String restOfNumber = number.substring(1);

        findSum(restOfNumber);
        //now we have finalSum as a single digit number
        switch (finalSum) {

            case "1":
                DrawableLetterPicture = R.drawable.smatterc1;
                break;
            case "2":
                DrawableLetterPicture = R.drawable.smatterc2;
                break;
            case "3":
                DrawableLetterPicture = R.drawable.smatterc3;
                break;
            case "4":
                DrawableLetterPicture = R.drawable.smatterc4;
                break;
            case "5":
                DrawableLetterPicture = R.drawable.smatterc5;
                break;
            case "6":
                DrawableLetterPicture = R.drawable.smatterc6;
                break;
            case "7":
                DrawableLetterPicture = R.drawable.smatterc7;
                break;
            case "8":
                DrawableLetterPicture = R.drawable.smatterc8;
                break;
            case "9":
                DrawableLetterPicture = R.drawable.smatterc9;
                break;

        }
        // A result outside 1 to 9, such as 0 from all-zero digits or a negative sum, leaves the
        // returned value at 0.
        return DrawableLetterPicture;
    }


    /**
     * Repeats the digit sum on its own decimal string until it is at most 9, e.g. 17 becomes "17"
     * and then 8. A negative sum is also at most 9 and is stored as it is.
     */
    private void findSum(String number) {
        int sum = 0;

        for (int i = 0; i < number.length(); i++) {
            // Character.getNumericValue gives letters 10 to 35 and other non-digits -1, so only
            // strings of plain digits give an ordinary digit sum.
            sum = sum + Character.getNumericValue(number.charAt(i));

        }
        //keep summing the digits until a single digit is left
        if (sum > 9)
            findSum(sum + "");
        else
            finalSum = sum + "";
    }


    private void updateFirebase(String message) {
        String MyNumber;
        // The path is built from this device's stored number: "+15550001234" gives the keys "+15",
        // "5" and "55000", then the full number, since subP2 and subP3 both start at index 3. A
        // number shorter than 8 characters throws, and the caller catches that.
        MyNumber = getFirstLine("MyNumber", "Number");
        String subP1 = MyNumber.substring(0, 3);
        String subP2 = MyNumber.substring(3, 4);
        String subP3 = MyNumber.substring(3, 8);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference("Database").child("Number").child(subP1).child(subP2).child(subP3).child(MyNumber);
        myRef.child("NotificationText").setValue(message);
    }


    private void updateFirebaseClientMessageStatus(String toNumber) {
        //check number length
        if (toNumber.length() <= 13) {
            //its not a private number, so we can update firebase
            String MyNumber;
            MyNumber = getFirstLine("MyNumber", "Number");
            // Same path split as in updateFirebase, applied to the sender number; numbers longer
            // than 13 characters skip Firebase. A number shorter than 8 characters throws here
            // into createNewMessageNotification's outer catch, which ends that method before any
            // notification.
            String subP1 = toNumber.substring(0, 3);
            String subP2 = toNumber.substring(3, 4);
            String subP3 = toNumber.substring(3, 8);
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference myRef = database.getReference("Database").child("Number").child(subP1).child(subP2).child(subP3).child(toNumber).child("MessageStatus").child(MyNumber);

            myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // An absent value gives null, which concatenates to "null", so only an
                    // existing entry without "Seen" is overwritten; a message already seen is not
                    // set back to Delivered.
                    String temp = dataSnapshot.getValue() + "";
                    if (!temp.equals("null") && !temp.contains("Seen")) {
                        //so the existing value is not SEEN
                        myRef.setValue("Delivered");
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Failed to read value
                }
            });

        }


    }
}
