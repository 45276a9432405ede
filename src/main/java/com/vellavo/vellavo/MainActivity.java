package com.vellavo.vellavo;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own adapter's click and long-click listener. Both handlers copy the chosen row's
 * number, name and ID into CBoxActivity static fields, so CBoxActivity reads them when it starts
 * rather than from intent extras.
 */
public class MainActivity extends AppCompatActivity implements ItemRecyclerAdapter.ItemClickListener, ItemRecyclerAdapter.ItemLongClickListener {
    /**
     * Request code passed to startActivityForResult in selectContact and checked again in
     * onActivityResult, so only results from the contact picker are handled.
     */
    private static final int SELECT_PHONE_NUMBER = 9;
    RecyclerView recyclerView;
    EditText searchbar;
    Button searchB;
    ImageButton newchatscreen, cbackc, tvB, settingsB, newMessageB, contactsB;
    /**
     * Captured once by getAudioControls. playSound and playGhostEffect raise the music stream to
     * half of fullVolume plus one, for example 15 / 2 + 1 = 8, then put originalVolume back when
     * the clip ends.
     */
    static int originalVolume, fullVolume;
    static AudioManager audio;
    ImageView overlaysettings, overlaynewMessage, contactsBOverlay;
    ArrayList<ItemRecyclerAdapter.ChatPopulate> arrayList = new ArrayList<>();
    ArrayList<String> phoneContactsList = new ArrayList<>();
    ItemRecyclerAdapter adapter;
    TextView ghostMode, vellavoID, contactss;
    /**
     * myPhoneNumberr is read from the MyNumber/Number file in loadValues. The three blocks are cut
     * from it there: characters 0-3, character 3 alone, and characters 3-8. For "+123456789" that
     * gives "+12", "3" and "34567", and every server path for this user is built as
     * Number/blockA/blockB/blockC/number.
     */
    static String myPhoneNumberr = "", blockA = "", blockB = "", blockC = "";
    /**
     * Default used until getFullTranslationLimit replaces it with the server's LanguageLimit
     * value. If the server value is missing or not an integer, the default stays.
     */
    static int fullTranslationLimit = 1000;
    /**
     * reMessageStatus is loaded from oMessageStatus before CBoxActivity opens. lockedMessages
     * collects the kept lines in deleteCBoxExceptLock. newLimitUsed mirrors the user's
     * LanguageLimit node and becomes "1" when that node is absent.
     */
    static String reMessageStatus = "", lockedMessages = "", newLimitUsed = "0";
    /**
     * vellavoIDD holds the user's own ID. The starting value and "Vellavo ID" are treated as
     * placeholders that trigger a server lookup. lastNewLine remembers the last chat line counted
     * by updateNewMessageCount, so the same line arriving twice is counted once.
     */
    String vellavoIDD = "VellavoID", lastNewLine = "";
    /**
     * chatStarted turns 1 once any row file is found. The parity of searchCount opens or closes
     * the search bar. loadedCount becomes nonzero only after startLoadingVellavo has built the
     * views. PERMISSIONICONTACT is the request code for the contacts permission prompt.
     */
    int chatStarted = 0, searchCount = 0, loadedCount = 0, PERMISSIONICONTACT = 0;
    String[] PERMISSIONCONTACT = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };
    /**
     * While this is true, nextActivity starts nothing, so no screen opens from a click or lookup.
     */
    static boolean alertShow;
    /**
     * Same action string for the existence lookup and for the repeating alarm's intent in
     * checkandSetAlarm.
     */
    private static final String BACKUP_ACTION = "com.vellavo.vellavo.BACKUPACTION";
    /**
     * Set from field 4 of an incoming line in addtoAdapterCurrentSession and passed to
     * timeDateCheckAdd to decide whether a day separator row is needed.
     */
    static String relastTime = "";
    /**
     * True between onStart/onResume and onStop or a back press.
     */
    static boolean active;
    // The lasting server listeners, removed when the screen is destroyed.
    final ConcurrentHashMap<DatabaseReference, ValueEventListener> serverListeners = new ConcurrentHashMap<>();

    @Override
    public void onStart() {
        // Writes "#" as the active session, meaning no chat is open. Every listener that updates
        // an open chat first checks that the session equals its key and is not "#".
        writetoFile("ActiveSession", "Session", "#");
        active = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    public void onBackPressed() {
        // Only clears the active flag. super is not called, so the default back handling, which
        // would finish this screen, does not happen.
        active = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent-status flag must be cleared and the draw-system-bar-backgrounds flag
        // added before setStatusBarColor, otherwise the status bar colour in the dark layout is
        // not applied.
        if (checkDarkMode()) {
            setContentView(R.layout.activity_mainb);
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorGTitle));
        } else {
            setContentView(R.layout.activity_main);
        }
        // An unverified install goes to SMSActivity with cut set to true, which clears the task so
        // this screen does not stay behind it. Only a verified one loads chats and schedules the
        // alarm.
        if (checkVerification()
        ) {
            getAudioControls();
            startLoadingVellavo();
            checkandproceedforBackup();
        } else {
            nextActivity(this, SMSActivity.class, true);
        }

    }

    /**
     * Returns true only when the DarkMode/Dark file exists and its first line is exactly "On". A
     * missing file or any other content gives the light layout.
     */
    public boolean checkDarkMode() {
        boolean darkMode = false;
        if (checkFileExist("DarkMode", "Dark")) {
            darkMode = "On".equals(getFirstLine("DarkMode", "Dark"));
        }
        return darkMode;
    }

    /**
     * Formats the current time to whole seconds and parses it back, dropping the milliseconds. It
     * returns the Date's default toString form, not the yyyy-MM-dd form.
     */
    public String getTime() {
        Date date = null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = f.parse(f.format(new Date()));
        } catch (Exception ignored) {
        }
        return date.toString();
    }

    /**
     * Depends on blockA/B/C and myPhoneNumberr, which loadValues sets before runInBackground calls
     * this. It overwrites the user's Build/Version and LastActive values on every load.
     */
    public void updateLiveStatistics() {
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number");
        DatabaseReference mychecking = mNeDatabase.child(blockA).child(blockB).child(blockC).child(myPhoneNumberr);
        mychecking.child("Build").child("Version").setValue("-1");
        mychecking.child("LastActive").setValue(getTime());
    }

    public void checkandproceedforBackup() {
        checkandSetAlarm(this);
    }

    /**
     * Fills CBoxActivity's static recipient fields from the tapped row, then opens the chat. Any
     * exception while reading the row is swallowed, and then nothing opens.
     */
    @Override
    public void onItemClick(View view, int position) {
        try {
            CBoxActivity.rePhoneNumberr = adapter.getItem(position).getuserNumber();
            CBoxActivity.reNameNumber = adapter.getItem(position).getuserName();
            CBoxActivity.reVellavoIDU = adapter.getItem(position).getVellavoID();
            CBoxActivity.myCPhoneNumberr = myPhoneNumberr;
            nextActivity(this, CBoxActivity.class, false);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Each listener method stores its reference together with the listener returned by
        // addValueEventListener. This loop is the only place those listeners are detached, so a
        // listener added without going through serverListeners would outlive the screen.
        for (DatabaseReference reference : serverListeners.keySet()) {
            reference.removeEventListener(serverListeners.get(reference));
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Marks the screen active, clears the chat phone number CBoxActivity was using, and
        // empties the two notification-tracking cache folders. Any exception is swallowed.
        super.onResume();
        try {
            active = true;
            CBoxActivity.myCPhoneNumberr = "";
            deleteAllFiles("ActiveNotificationCountID");
            deleteAllFiles("ActiveNotifications");
        } catch (Exception ignored) {
        }
        try {
            if (checkVerification()
                    && loadedCount != 0) {
                writetoFile("ActiveSession", "Session", "#");
                deleteAllFiles("ActiveNotification");
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                loadOfflineChats();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Picks the "on" toggle image from the Mode file, ignoring case. A missing file or "Personal"
     * gives onbutton, "Social" gives onbuttoncsoc, and any other value gives onbuttoncpro.
     */
    public int returnOnButton() {
        int n;
        if (!checkFileExist("Mode", "Mode")
                || getFirstLine("Mode", "Mode").equalsIgnoreCase("Personal")) {
            n = R.drawable.onbutton;
        } else if (getFirstLine("Mode", "Mode").equalsIgnoreCase("Social")) {
            n = R.drawable.onbuttoncsoc;
        } else {
            n = R.drawable.onbuttoncpro;
        }
        return n;
    }


    /**
     * Order matters here. The number and the three blocks must be set before runInBackground,
     * because every server path it builds uses them. The ID check also needs the vellavoID view,
     * which startLoadingVellavo looks up before calling this.
     */
    public void loadValues() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        myPhoneNumberr = getFirstLine("MyNumber", "Number");
        ImageView onOf = findViewById(R.id.onof);
        String ghostVerify = getFirstLine("Ghost", "GeneralGhost");
        // Any value other than exactly "off" counts as ghost mode on, including the empty string
        // getFirstLine returns for a missing file.
        if (!ghostVerify.equals("off")) {
            onOf.setImageResource(returnOnButton());
        } else {
            onOf.setImageResource(R.drawable.offbutton);
        }
        // The stored number must have at least 8 characters. A shorter one makes substring throw
        // here, outside any try.
        blockA = myPhoneNumberr.substring(0, 3);
        blockB = myPhoneNumberr.substring(3, 4);
        blockC = myPhoneNumberr.substring(3, 8);
        try {
            if (checkFileExist("ID", "VellavoID")) {
                vellavoIDD = getFirstLine("ID", "VellavoID");
                // "VellavoID", "Vellavo ID" and anything of two characters or fewer are
                // placeholders. They trigger checkVellavoID, which fetches or assigns a real ID;
                // otherwise the cached ID is shown with an "SM " prefix.
                if (vellavoIDD.equals("VellavoID") || vellavoIDD.equals("Vellavo ID") || vellavoIDD.length() <= 2) {
                    checkVellavoID();
                } else {
                    vellavoID.setText("SM " + vellavoIDD);
                }
            } else {
                checkVellavoID();
            }
        } catch (Exception ignored) {
        }
        loadOfflineChats();
        runInBackground();
    }

    /**
     * Runs at most once per install. The Alarm/sBackupN19 marker is written before anything is
     * scheduled, so a failure later in this block is not retried on the next launch. When no
     * matching PendingIntent exists yet, a repeating RTC_WAKEUP alarm is set. It fires first at
     * once and then every half day, sends NotificationReadReceipt the own number with id "0", and
     * enables BackupReceiver.
     */
    private void checkandSetAlarm(Context context) {
        try {
            if (!checkFileExist("Alarm", "sBackupN19")) {
                writetoFile("Alarm", "sBackupN19", "Success");
                boolean alarmUp = (PendingIntent.getBroadcast(context, 0,
                        new Intent(BACKUP_ACTION),
                        PendingIntent.FLAG_NO_CREATE) != null);
                if (!alarmUp) {
                    AlarmManager am =
                            (AlarmManager) getSystemService(ALARM_SERVICE);
                    Intent intent = new Intent(this, NotificationReadReceipt.class);
                    intent.setAction(BACKUP_ACTION);
                    intent.putExtra("number", myPhoneNumberr);
                    intent.putExtra("id", "0");
                    intent.putExtra("smattername", myPhoneNumberr);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 2349, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    am.setRepeating(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis(), (AlarmManager.INTERVAL_DAY / 2), pendingIntent);
                    setBootReceiverEnabled();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Enabling the component persists across restarts. DONT_KILL_APP keeps the running process
     * alive while the setting changes.
     */
    private void setBootReceiverEnabled() {
        ComponentName receiver = new ComponentName(this, BackupReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * RecyclerView setup and adapter creation are posted 10 ms later, so the adapter is still null
     * while loadValues runs loadOfflineChats synchronously below. Rows added to arrayList during
     * that first pass are still available, because the adapter is constructed with arrayList
     * itself.
     */
    public void startLoadingVellavo() {
        if (checkVerification()) {
            recyclerView = findViewById(R.id.chats);
            Handler initialHandler = new Handler();
            initialHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayoutManager llm = new LinearLayoutManager(MainActivity.this);
                    recyclerView.setLayoutManager(llm);
                    recyclerView.setItemViewCacheSize(300);
                    recyclerView.setDrawingCacheEnabled(true);
                    recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    recyclerView.setNestedScrollingEnabled(false);
                    recyclerView.setFocusable(false);
                    adapter = new ItemRecyclerAdapter(MainActivity.this, arrayList);
                    adapter.setClickListener(MainActivity.this);
                    adapter.setLongClickListener(MainActivity.this);
                    recyclerView.setAdapter(adapter);
                }
            }, 10);
            ghostMode = findViewById(R.id.disappear);
            vellavoID = findViewById(R.id.smatterid);
            contactss = findViewById(R.id.contactt);
            newchatscreen = findViewById(R.id.startt);
            newchatscreen.setVisibility(View.INVISIBLE);
            searchbar = findViewById(R.id.editsearch);
            searchbar.setVisibility(View.INVISIBLE);
            searchB = findViewById(R.id.searchborder);
            cbackc = findViewById(R.id.cback);
            tvB = findViewById(R.id.newsfeed);
            settingsB = findViewById(R.id.settingsi);
            newMessageB = findViewById(R.id.newmessagei);
            contactsB = findViewById(R.id.contactsi);
            overlaysettings = findViewById(R.id.settingsioverlay);
            overlaynewMessage = findViewById(R.id.newmessageioverlay);
            contactsBOverlay = findViewById(R.id.contactsioverlay);
            Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.ttf");
            ghostMode.setTypeface(myFont);
            vellavoID.setTypeface(myFont);
            contactss.setTypeface(myFont);
            searchbar.setTypeface(myFont);
            // Installing the emoji provider and creating the Glide module are also deferred 10 ms,
            // which keeps them out of the initial layout pass.
            Handler initialHandler1 = new Handler();
            initialHandler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyAppGlideModule g = new MyAppGlideModule();
                    EmojiManager.install(new GoogleEmojiProvider());
                }
            }, 10);
            searchB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onSearchClick(arg0);
                }
            });
            tvB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTVClick(v);
                }
            });
            settingsB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingsActivity(v);
                }
            });
            // Each icon button gets a pressed overlay through performButtonEffect, in addition to
            // its click listener.
            performButtonEffect(settingsB, overlaysettings);
            newMessageB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newVellavoMessage(v);
                }
            });
            performButtonEffect(newMessageB, overlaynewMessage);
            contactsB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectContact(v);
                }
            });
            performButtonEffect(contactsB, contactsBOverlay);
            // Filters from the full arrayList on every change, so deleting characters widens the
            // result again. The query is lowercased with the default locale and matched as a
            // substring of a row's number, name or ID. An empty query matches every row, because
            // contains("") is true.
            searchbar.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable edt) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        String text = s.toString().toLowerCase(Locale.getDefault());
                        ArrayList<ItemRecyclerAdapter.ChatPopulate> newList = new ArrayList<>();
                        for (ItemRecyclerAdapter.ChatPopulate d : arrayList) {
                            String n = d.getuserNumber().toLowerCase();
                            String nam = d.getuserName().toLowerCase();
                            String sma = d.getVellavoID().toLowerCase();
                            if (n.contains(text) || nam.contains(text) || sma.contains(text)) {
                                newList.add(d);
                            }
                        }
                        adapter.updateList(newList);
                    } catch (Exception ignored) {
                    }
                }
            });
            // The counter is raised last, so onResume reloads chats only once every view used by
            // loadOfflineChats has been looked up.
            loadValues();
            loadedCount = loadedCount + 1; //Do this at end
        }
    }

    /**
     * ACTION_DOWN shows the overlay and schedules it to hide after 2 s, even if the finger is
     * still down. Up and cancel hide and disable it at once, while a second finger lifting hides
     * it without disabling. Setting GONE then INVISIBLE leaves INVISIBLE as the final state.
     * Returning false lets the view's own click handling still run.
     */
    public static void performButtonEffect(View v, ImageView overlay) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        overlay.setEnabled(true);
                        overlay.setVisibility(View.VISIBLE);
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                overlay.setEnabled(false);
                                overlay.setVisibility(View.GONE);
                                overlay.setVisibility(View.INVISIBLE);
                            }
                        }, 2000);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        overlay.setVisibility(View.GONE);
                        overlay.setVisibility(View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                        overlay.setEnabled(false);
                        overlay.setVisibility(View.GONE);
                        overlay.setVisibility(View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        overlay.setEnabled(false);
                        overlay.setVisibility(View.GONE);
                        overlay.setVisibility(View.INVISIBLE);
                        break;

                }
                return false;
            }
        });
    }

    public void onTVClick(View v) {
        comingSoonAlert("sTv Coming Soon...");
    }

    /**
     * An even count opens the bar and forces the keyboard; an odd count clears the text and hides
     * both. Clearing the text fires the watcher with an empty query, which restores the full list.
     * Taps 0, 1, 2 give open, close, open.
     */
    public void onSearchClick(View v) {
        if (searchCount % 2 == 0) {
            searchbar.setVisibility(View.VISIBLE);
            cbackc.setVisibility(View.VISIBLE);
            searchbar.requestFocus();
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            searchbar.setText("");
            searchbar.setVisibility(View.GONE);
            cbackc.setVisibility(View.GONE);
            hideKeyboardFrom(this, v);
        }
        searchCount = searchCount + 1;
    }

    /**
     * Hiding needs the window token of a view that is still attached. Failures such as a detached
     * view are ignored.
     */
    public static void hideKeyboardFrom(@NonNull Context context, @NonNull View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * The picker opens only when both contact permissions are granted. Otherwise permission is
     * requested and the user has to tap again, because this screen does not handle the permission
     * result.
     */
    public void selectContact(View v) {
        if (checkPermissions(PERMISSIONCONTACT)) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, SELECT_PHONE_NUMBER);
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONCONTACT, PERMISSIONICONTACT);
        }
    }

    public void settingsActivity(View v) {
        nextActivity(MainActivity.this, SettingsActivity.class, false);
    }

    /**
     * Toggles the global ghost flag: any stored value other than "off" becomes "off", and "off"
     * becomes "on" with the current mode's on-image. The sound and vibration play first, whichever
     * way it switches.
     */
    public void configureGhostMode(View v) {
        playGhostEffect();
        ImageView onOf = findViewById(R.id.onof);
        String ghostVerify = getFirstLine("Ghost", "GeneralGhost");
        if (!ghostVerify.equals("off")) {
            onOf.setImageResource(R.drawable.offbutton);
            writetoFile("Ghost", "GeneralGhost", "off");
        } else {
            writetoFile("Ghost", "GeneralGhost", "on");
            onOf.setImageResource(returnOnButton());
        }
    }

    /**
     * The custom EditText is passed as the dialog's view.
     */
    public void newVellavoMessage(View v) {
        try {
            Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.ttf");
            final EditText plainVellavo = new EditText(this);
            plainVellavo.setHint(" Please Enter Vellavo ID");
            plainVellavo.setTextSize(16.0f);
            plainVellavo.setTypeface(myFont); // set font
            plainVellavo.setInputType(InputType.TYPE_CLASS_TEXT);

            AlertDialog welcomeDialog = new AlertDialog.Builder(this)
                    .setView(plainVellavo)
                    .setTitle("Vellavo ID")
                    .setCancelable(true)
                    .setIcon(R.drawable.logo)
                    .setPositiveButton("SEND MESSAGE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String pT = "";
                                String nM = plainVellavo.getText().toString();
                                // IDs are stored at least three characters long, so short input is
                                // left-padded with zeros: "7" becomes "007" and "42" becomes
                                // "042". Longer input is used unchanged.
                                if (nM.length() == 1) {
                                    pT = "00" + nM;
                                } else if (nM.length() == 2) {
                                    pT = "0" + nM;
                                } else {
                                    pT = nM;
                                }
                                getNumberfromVellavoIDtoChatBox(pT);
                            } catch (Exception ignored) {
                            }
                        }
                    })
                    .setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
            // The typeface can only be changed after show(), because the dialog's standard button
            // views do not exist until then.
            TextView welcomeMessage = welcomeDialog.findViewById(android.R.id.message);
            Button dialogfont = welcomeDialog.findViewById(android.R.id.button1); // Positive Button
            Button dialogfontCancel = welcomeDialog.findViewById(android.R.id.button3); // Neutral Button
            welcomeMessage.setTypeface(myFont);
            dialogfont.setTypeface(myFont);
            dialogfontCancel.setTypeface(myFont);
        } catch (Exception ignored) {
        }
    }

    /**
     * True only when the first line of the verification file is exactly "VerificationTrue". A
     * missing file yields "" from getFirstLine, which is false.
     */
    public boolean checkVerification() {
        String verification = "Noo";
        try {
            verification = getFirstLine("Verification", "VerificationCheck");
        } catch (Exception ignored) {
        }
        return verification.equals("VerificationTrue");
    }

    public void loadOfflineChats() {
        arrayList.clear();
        chatStarted = 0;
        File fl = new File(this.getCacheDir() + "/chatorder/", "chatlist");
        try {
            File directory = new File(this.getCacheDir(), "chatorder");
            if (!directory.exists())
                directory.mkdirs();
            // If chatlist does not exist yet, the reader throws, the outer catch leaves the list
            // empty, and the new-chat screen is shown below.
            FileReader fr = new FileReader(fl);
            BufferedReader reader = new BufferedReader(fr);
            try {
                String name;
                while ((name = reader.readLine()) != null) {
                    File flTemp = new File(this.getCacheDir() + "/clistTemp/", name);
                    // The isWithin check rejects keys whose path would resolve outside clistTemp,
                    // so a stored key cannot name a file elsewhere in the cache.
                    if (flTemp.exists() && isWithin(new File(this.getCacheDir(), "clistTemp"), flTemp)) {
                        try {
                            chatStarted = 1;
                            newchatscreen.setVisibility(View.INVISIBLE);
                            FileReader fileReader = new FileReader(flTemp);
                            BufferedReader bufferedReader = new BufferedReader(fileReader);
                            String line = bufferedReader.readLine();
                            bufferedReader.close();
                            Scanner str = new Scanner(line).useDelimiter("\u236D");
                            String text = "", time = "", number = "", lastTime = "", status = "", lastMessageStatus = "", userNumber = "", vellavoId = "";
                            name = flTemp.getName();
                            int c = 0;
                            while (str.hasNext()) {
                                String data = str.next();
                                if (c == 0) {
                                    text = data;
                                } else if (c == 1) {
                                    time = data;
                                } else if (c == 2) {
                                    number = data;
                                } else if (c == 3) {
                                    lastTime = data;
                                } else if (c == 5) {
                                    status = data;
                                } else if (c == 6) {
                                    lastMessageStatus = data;
                                } else if (c == 7) {
                                    userNumber = data;
                                } else if (c == 8) {
                                    vellavoId = data;
                                }
                                c = c + 1;
                            }
                            String userName = "No";
                            // liveContacts files hold "number#name". Everything after the first
                            // '#' is the display name, and "No" is used when no contact file
                            // exists.
                            if (checkFileExist("liveContacts", name)) {
                                userName = getFirstLine("liveContacts", name);
                                userName = userName.substring(userName.indexOf("#") + 1);
                            }
                            String msgStatus = "#";
                            if (checkFileExist("ownMessageStatus", name)) {
                                msgStatus = getFirstLine("ownMessageStatus", name);
                            }
                            String newFMess = "0";
                            if (checkFileExist("NewMessageCount", name)) {
                                newFMess = getFirstLine("NewMessageCount", name);
                            }
                            // Attachment lines are shown as a type label rather than the raw file
                            // reference, and line-break markers become newlines.
                            text = transformMessageAttachment(text);
                            number = transformMessageAttachment(number);

                            // A chat carrying an ID other than "#" is shown as "Private Number",
                            // even when a contact name was found.
                            if (!vellavoId.equals("#")) {
                                userName = "Private Number";
                            }
                            // Pending ghost entries are listed only while still marked as ghost messages
                            if (status.equals("p~G~M~") || (lastMessageStatus.equals("p~G~M~") && !msgStatus.contains("Seen"))) {
                                // The row is added to arrayList before updateList. If updateList
                                // throws while the adapter is still null, the row stays in the
                                // list and the catch moves on to the next key.
                                ItemRecyclerAdapter.ChatPopulate chatItem = new ItemRecyclerAdapter.ChatPopulate(name, userName, text, time, number, lastTime, vellavoId, userNumber, msgStatus, newFMess);
                                arrayList.add(chatItem);
                                adapter.updateList(arrayList);
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        File fl2 = new File(this.getCacheDir() + "/clist/", name);
                        if (fl2.exists() && isWithin(new File(this.getCacheDir(), "clist"), fl2)) {
                            try {
                                chatStarted = 1;
                                newchatscreen.setVisibility(View.INVISIBLE);
                                FileReader fileReader = new FileReader(fl2);
                                BufferedReader bufferedReader = new BufferedReader(fileReader);
                                String line = bufferedReader.readLine();
                                bufferedReader.close();
                                Scanner str = new Scanner(line).useDelimiter("\u236D");
                                String text = "", time = "", number = "", lastTime = "", status = "", lastMessageStatus = "", userNumber = "", vellavoId = "";
                                name = fl2.getName();
                                int c = 0;
                                while (str.hasNext()) {
                                    String data = str.next();
                                    if (c == 0) {
                                        text = data;
                                    } else if (c == 1) {
                                        time = data;
                                    } else if (c == 2) {
                                        number = data;
                                    } else if (c == 3) {
                                        lastTime = data;
                                    } else if (c == 5) {
                                        status = data;
                                    } else if (c == 6) {
                                        lastMessageStatus = data;
                                    } else if (c == 7) {
                                        userNumber = data;
                                    } else if (c == 8) {
                                        vellavoId = data;
                                    }
                                    c = c + 1;
                                }
                                String userName;
                                if (checkFileExist("liveContacts", name)) {
                                    userName = getFirstLine("liveContacts", name);
                                    userName = userName.substring(userName.indexOf("#") + 1);
                                } else {
                                    userName = "No";
                                }
                                String msgStatus = "#";
                                if (checkFileExist("ownMessageStatus", name)) {
                                    msgStatus = getFirstLine("ownMessageStatus", name);
                                }
                                String newFMess = "0";
                                if (checkFileExist("NewMessageCount", name)) {
                                    newFMess = getFirstLine("NewMessageCount", name);
                                }
                                text = transformMessageAttachment(text);
                                number = transformMessageAttachment(number);

                                if (!vellavoId.equals("#")) {
                                    userName = "Private Number";
                                }
                                // This is the exact opposite of the clistTemp condition, so a row
                                // is kept from clist only when it is not a pending ghost entry. A
                                // key with a clistTemp file is never read from clist, so a temp
                                // row that fails its own test is left out entirely.
                                if (!status.equals("p~G~M~") && (!lastMessageStatus.equals("p~G~M~") || msgStatus.contains("Seen"))) {
                                    ItemRecyclerAdapter.ChatPopulate chatItem = new ItemRecyclerAdapter.ChatPopulate(name, userName, text, time, number, lastTime, vellavoId, userNumber, msgStatus, newFMess);
                                    arrayList.add(chatItem);
                                    adapter.updateList(arrayList);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception ignored) {
        }
        // When no row file was found for any key, the new-chat prompt is shown instead of an empty
        // list.
        if (chatStarted == 0) {
            newchatscreen.setVisibility(View.VISIBLE);
        }

        // The adapter is made after the first load; later loads may leave no row to add.
        if (adapter != null) {
            adapter.updateList(arrayList);
        }
    }

    public String transformMessageAttachment(String text) {
        if (text.contains("<br />")) {
            StringBuilder textSB = new StringBuilder();
            String[] textArray = text.split("<br />");
            for (String textArray1 : textArray) {
                textSB.append(textArray1);
                textSB.append("\n");
            }
            text = textSB + "";
            text = text.substring(0, text.length() - 1);
        } else if (text.contains("\u00AC")) {
            // A marked text with no '.' makes substring(-1) throw, and the caller's per-row catch
            // then drops that row.
            String type = text.substring(text.lastIndexOf("."));
            if (type.equals(".jpg") || type.equals(".png") || type.equals(".jpeg")) {
                text = "\uD83D\uDCF7 Photo";
            } else if (type.equals(".mp4") || type.equals(".mpeg") || type.equals(".avi")) {
                text = "\uD83C\uDFA5 Video";
            } else if (type.equals(".pdf") || type.contains(".doc") || type.contains(".ppt")) {
                text = "\uD83D\uDCDD Document";
            }
        }
        return text;
    }

    /**
     * Moves the chat to the front of chatlist and drops any other copy of it. For the file
     * "B\nA\nC" and chat "A" the result is "A\nB\nC".
     */
    public void checkChatOrder(String chat) {
        ArrayList<String> orderList = new ArrayList<>();
        orderList.add(chat);
        File fl = new File(this.getCacheDir() + "/chatorder/", "chatlist");
        // If the chatorder folder does not exist yet, the new file cannot be created before it and
        // the read below fails too. updateChatOrder still creates the folder and writes the list,
        // so the first call leaves just the one key.
        if (!fl.exists()) {
            try {
                fl.createNewFile();
            } catch (Exception ignored) {
            }
        }
        try {
            File directory = new File(this.getCacheDir(), "chatorder");
            if (!directory.exists())
                directory.mkdirs();
            FileReader fr = new FileReader(fl);
            BufferedReader reader = new BufferedReader(fr);
            try {
                String name;
                while ((name = reader.readLine()) != null) {
                    if (!name.equals(chat)) {
                        orderList.add(name);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception ignored) {
        }
        updateChatOrder(orderList);
    }

    /**
     * Rewrites the whole file, ending each key with a newline, so chatlist always has one key per
     * line. An empty list leaves an empty file, and loadOfflineChats then shows the new-chat
     * prompt.
     */
    public void updateChatOrder(ArrayList<String> list) {
        try {
            File directory = new File(this.getCacheDir(), "chatorder");
            if (!directory.exists()) {
                directory.mkdir();
            }
        } catch (Exception ignored) {
        }
        try {
            File flFile = new File(this.getCacheDir() + "/chatorder/", "chatlist");
            if (flFile.exists()) {
                flFile.delete();
                flFile.createNewFile();
            } else {
                flFile.createNewFile();
            }
            FileWriter fw = new FileWriter(flFile, true);
            StringBuilder builder = new StringBuilder();
            for (int g = 0; g < list.size(); g++) {
                builder.append(list.get(g));
                builder.append("\n");
            }
            fw.write(builder.toString());
            fw.close();
        } catch (Exception ignored) {
        }
    }


    @Override
    public void onLongClick(View view, int position) {
        try {
            CBoxActivity.rePhoneNumberr = adapter.getItem(position).getuserNumber();
            CBoxActivity.reNameNumber = adapter.getItem(position).getuserName();
            CBoxActivity.reVellavoIDU = adapter.getItem(position).getVellavoID();
            // ID chats are titled "Delete SM <id>". A number longer than 13 characters is shown as
            // "Private Number", so it is not displayed in the prompt.
            if (!CBoxActivity.reVellavoIDU.equals("#")) {
                deleteChat("Delete SM " + CBoxActivity.reVellavoIDU, CBoxActivity.rePhoneNumberr);
            } else {
                String displayNumber = CBoxActivity.rePhoneNumberr;
                if (displayNumber.length() > 13) {
                    displayNumber = "Private Number";
                }
                deleteChat("Delete " + displayNumber, CBoxActivity.rePhoneNumberr);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * YES removes the key from chatlist, deletes the clist last-message file, rewrites the cbox
     * history keeping only locked lines, drops both status files, then reloads. clistTemp and
     * NewMessageCount files are left in place, but the row disappears because its key is no longer
     * in chatlist.
     */
    public void deleteChat(String msg, final String Numberr) {
        simpleVibrate();
        Typeface myfont = Typeface.createFromAsset(this.getAssets(), "fonts/Gilroy-Bold.ttf");
        Typeface myfontH = Typeface.createFromAsset(this.getAssets(), "fonts/Gilroy-Heavy.ttf");
        AlertDialog welcomeDialog = new AlertDialog.Builder(this)
                .setMessage(msg + "?")
                .setCancelable(true)
                .setIcon(R.drawable.logo)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteChatOrder(Numberr);
                        deleteChatLastMessage(Numberr);
                        deleteCBoxExceptLock(Numberr);
                        deleteMessageStatus(Numberr);
                        loadOfflineChats();
                    }
                })
                .setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
        TextView welcomeMessage = welcomeDialog.findViewById(android.R.id.message);
        Button dialogfont = welcomeDialog.findViewById(android.R.id.button1); // Positive Button
        Button dialogfontCancel = welcomeDialog.findViewById(android.R.id.button3); // Neutral Button
        welcomeMessage.setTypeface(myfontH);
        dialogfont.setTypeface(myfont);
        dialogfontCancel.setTypeface(myfont);
    }

    /**
     * Rewrites chatlist without any line equal to chat, printing each kept key to standard output.
     * A key that is not present leaves the order unchanged.
     */
    public void deleteChatOrder(String chat) {
        ArrayList<String> orderList = new ArrayList<>();
        File fl = new File(this.getCacheDir() + "/chatorder/", "chatlist");
        if (!fl.exists()) {
            try {
                fl.createNewFile();
            } catch (Exception ignored) {
            }
        }
        try {
            FileReader fr = new FileReader(fl);
            BufferedReader reader = new BufferedReader(fr);
            try {
                String name;
                while ((name = reader.readLine()) != null) {
                    if (!name.equals(chat)) {
                        System.out.println(chat + "  **  " + name);
                        orderList.add(name);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception ignored) {
        }
        updateChatOrder(orderList);
    }

    /**
     * Deletes the other side's status (oMessageStatus) and this user's own status
     * (ownMessageStatus) for the number. Each is checked with isWithin before deletion.
     */
    public void deleteMessageStatus(String number) {
        try {
            File statusFile = new File(this.getCacheDir() + "/oMessageStatus/", number);
            if (statusFile.exists() && isWithin(new File(this.getCacheDir(), "oMessageStatus"), statusFile)) {
                statusFile.delete();
            }
            File ownStatusFile = new File(this.getCacheDir() + "/ownMessageStatus/", number);
            if (ownStatusFile.exists() && isWithin(new File(this.getCacheDir(), "ownMessageStatus"), ownStatusFile)) {
                ownStatusFile.delete();
            }
        } catch (Exception ignored) {
        }
    }

    public void deleteChatLastMessage(String Numberr) {
        File lmChat = new File(this.getCacheDir() + "/clist/", Numberr);
        if (lmChat.exists() && isWithin(new File(this.getCacheDir(), "clist"), lmChat)) {
            lmChat.delete();
        }
    }

    /**
     * Keeps only non-empty lines containing the L~G~M marker, gathers them in the static
     * lockedMessages, deletes the history file and writes the kept lines back. If the cbox file
     * does not exist, the reader throws and nothing is changed.
     */
    public void deleteCBoxExceptLock(String Numberr) {
        try {
            lockedMessages = "";
            File cBoxFile = new File(this.getCacheDir() + "/cbox/", Numberr);
            if (!isWithin(new File(this.getCacheDir(), "cbox"), cBoxFile)) {
                return;
            }
            FileReader fr = new FileReader(cBoxFile);
            BufferedReader reader = new BufferedReader(fr);
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    if (line.length() != 0 && line.contains("L~G~M")) {
                        lockedMessages = lockedMessages + line + "\n";
                    }
                } else {
                    break;
                }
            }
            reader.close();
            cBoxFile.delete();
            reWriteLockedChatCBox(Numberr, lockedMessages);
        } catch (Exception ignored) {
        }
    }
    /**
     * Appends "\n" followed by the kept lines, so the rewritten file starts with an empty line.
     * One locked line X gives "\nX\n".
     */
    public void reWriteLockedChatCBox(String rePhoneNumberr, String lockedMessages) {
        try {
            try {
                File directory = new File(this.getCacheDir(), "cbox");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
            } catch (Exception ignored) {
            }
            File fl;
            try {
                fl = new File(this.getCacheDir() + "/cbox/", rePhoneNumberr);
                if (!isWithin(new File(this.getCacheDir(), "cbox"), fl)) {
                    return;
                }
                if (!fl.exists()) {
                    fl.createNewFile();
                }
            } catch (Exception ignored) {
                return;
            }
            FileWriter fw = null;
            try {
                fw = new FileWriter(fl, true);
                fw.write("\n"+ lockedMessages);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fw != null) {
                        fw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * IDs are stored under the tree from getVellavoIDDatabaseReference, with the ID itself as the
     * final child and the owner's number as its value. A missing node stringifies to "null", so
     * nothing opens. Looking up your own ID also opens nothing.
     */
    public void getNumberfromVellavoIDtoChatBox(final String SmatterrID) {
        DatabaseReference databaseVellavo = getVellavoIDDatabaseReference(SmatterrID);
        DatabaseReference mychecking = databaseVellavo.child(SmatterrID);
        mychecking.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String number = dataSnapshot.getValue() + "";
                if (!number.equals("null")) {
                    CBoxActivity.rePhoneNumberr = number;
                    CBoxActivity.reVellavoIDU = SmatterrID;
                    CBoxActivity.reNameNumber = "#";
                    if (!CBoxActivity.rePhoneNumberr.equals(myPhoneNumberr)) {
                        reMessageStatus = getFirstLine("oMessageStatus", CBoxActivity.rePhoneNumberr);
                        nextActivity(MainActivity.this, CBoxActivity.class, false);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Each child of UnreadChats/CList is one sender's latest line, keyed by sender. A non-"#" ID
     * in field 8 is put in front of the key, so ID chats are stored separately from number chats.
     * Lines with the ghost marker go to clistTemp and others to clist.
     */
    public void getMessagesfromServer() {
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number");
        final DatabaseReference mychecking = mNeDatabase.child(blockA).child(blockB).child(blockC).child(myPhoneNumberr).child("UnreadChats").child("CList");
        serverListeners.put(mychecking, mychecking.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int flag = 0;
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    flag = flag + 1;
                    String key = snap.getKey();
                    String newAdded = snap.getValue() + "\n";
                    String smID = getEighthSection(newAdded);
                    if (!smID.equals("#")) {
                        key = smID + key;
                    }
                    checkChatOrder(key);
                    if (newAdded.contains("p~G~M~")) {
                        writetoFile("clistTemp", key, newAdded);
                    } else {
                        writetoFile("clist", key, newAdded);
                    }
                    updateNewMessageCount(key, 1, key, newAdded);
                }
                // The node is deleted only after something was processed. The removal fires this
                // listener again with no children, flag stays 0, and nothing loops.
                if (flag != 0) {
                    loadOfflineChats();
                    mychecking.removeValue();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }));
    }

    public String getEighthSection(String lastLine) {
        Scanner str = new Scanner(lastLine).useDelimiter("\u236D");
        String info = "#";
        int c = 0;
        while (str.hasNext()) {
            String data = str.next();
            // getVellavoID - c8
            if (c == 8) {
                info = data;
            }
            c = c + 1;
        }
        if (info.length() == 0 || info.equals("null")) {
            info = "#";
        }
        return info;
    }

    /**
     * Each child maps a chat key to its lock state and is cached in LegalMode. When the key is the
     * open chat, the CBoxActivity lock icon is refreshed. Turning the lock on also turns ghost
     * mode off first when it is on. The flags are read from files for CBoxActivity.rePhoneNumberr,
     * not for the key.
     */
    public void getLockUpdatesfromServer() {
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number");
        final DatabaseReference mychecking = mNeDatabase.child(blockA).child(blockB).child(blockC).child(myPhoneNumberr).child("Features").child("Lock");
        serverListeners.put(mychecking, mychecking.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int flag = 0;
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    flag = flag + 1;
                    String key = snap.getKey();
                    String newAdded = snap.getValue() + "";
                    writetoFile("LegalMode", key, newAdded);
                    String myActiveSession = getFirstLine("ActiveSession", "Session");
                    if (myActiveSession.equals(key) && !myActiveSession.equals("#")) {
                        if (checkLegalMode()) {
                            if (checkGhostMode()) {
                                changeGhostto("off");
                                changeLegalto("on");
                            } else {
                                changeLegalto("on");
                            }
                        } else {
                            changeLegalto("off");
                        }
                    }
                }
                // The server copy is removed only when children were processed, which avoids
                // reacting to the empty snapshot the removal produces.
                if (flag != 0) {
                    mychecking.removeValue();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }));
    }

    /**
     * Stores the per-chat ghost state and updates CBoxActivity's static toggle image. It assumes
     * that view exists, which holds only while a chat is open.
     */
    public void changeGhostto(@NonNull String lockState) {
        writetoFile("Ghost", CBoxActivity.rePhoneNumberr, lockState);
        if (lockState.equals("on")) {
            CBoxActivity.imageGhost.setImageResource(R.drawable.onbutton);
        } else {
            CBoxActivity.imageGhost.setImageResource(R.drawable.offbutton);
        }
    }

    /**
     * Ghost mode counts as on unless the per-chat file is missing or holds exactly "off".
     */
    public boolean checkGhostMode() {
        boolean ghost = true;
        String ghostVerify = "off";
        if (checkFileExist("Ghost", CBoxActivity.rePhoneNumberr)) {
            ghostVerify = getFirstLine("Ghost", CBoxActivity.rePhoneNumberr);
        }
        if (ghostVerify.equals("off")) {
            ghost = false;
        }
        return ghost;
    }

    /**
     * Lock counts as on for any value except "off" in any case. changeLegalto writes the L~G~M
     * marker as the on-value.
     */
    public boolean checkLegalMode() {
        boolean lock = true;
        String legalVerify = "off";
        if (checkFileExist("LegalMode", CBoxActivity.rePhoneNumberr)) {
            legalVerify = getFirstLine("LegalMode", CBoxActivity.rePhoneNumberr);
        }
        if (legalVerify.equalsIgnoreCase("off")) {
            lock = false;
        }
        return lock;
    }

    public void changeLegalto(@NonNull String lockState) {
        if (lockState.equals("on")) {
            CBoxActivity.image.setImageResource(R.drawable.locka);
            writetoFile("LegalMode", CBoxActivity.rePhoneNumberr, "L~G~M");
        } else {
            CBoxActivity.image.setImageResource(R.drawable.lock);
            writetoFile("LegalMode", CBoxActivity.rePhoneNumberr, "off");
        }
    }

    /**
     * Caches each chat's language choice from the server in ReSelectedLanguage/<key>, then removes
     * the server copy so the same update is not applied again.
     */
    public void getLanguageUpdatesfromServer() {
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number");
        final DatabaseReference mychecking = mNeDatabase.child(blockA).child(blockB).child(blockC).child(myPhoneNumberr).child("Features").child("Language");
        serverListeners.put(mychecking, mychecking.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int flag = 0;
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    flag = flag + 1;
                    String key = snap.getKey();
                    String newAdded = snap.getValue() + "";
                    writetoFile("ReSelectedLanguage", key, newAdded);
                }
                if (flag != 0) {
                    mychecking.removeValue();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }));
    }

    /**
     * lMessage carries a trailing newline. lastNewLine is rebuilt from the clist file's first line
     * plus "\n", so the same non-ghost line arriving again matches it and is not counted twice. A
     * count that is not a number restarts at 0, then value 1 raises it by one and any other value
     * resets it to "0".
     */
    public void updateNewMessageCount(String number, int value, String phoneNumber, String lMessage) {
        if (!lastNewLine.equals(lMessage)) {
            lastNewLine = getFirstLine("clist", phoneNumber) + "\n";
            int num = 0;
            if (checkFileExist("NewMessageCount", number)) {
                String nocount = getFirstLine("NewMessageCount", number);
                try {
                    num = Integer.parseInt(nocount);
                } catch (Exception ignored) {
                }
            }
            if (value == 1) {
                num = num + 1;
                writetoFile("NewMessageCount", number, num + "");
            } else {
                writetoFile("NewMessageCount", number, "0");
            }
        }
    }

    /**
     * Each child is a chat key with this user's message status on the other side. It is cached in
     * ownMessageStatus, and when that chat is open the receipt text is shown. Values longer than
     * 10 characters that do not start with "No Internet" are read as timestamps: for "D T" the
     * text becomes "Seen, " + the day label + " " + "T".
     */
    public void updateFirebaseClientMessageStatus() {
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number");
        final DatabaseReference mychecking = mNeDatabase.child(blockA).child(blockB).child(blockC).child(myPhoneNumberr).child("MessageStatus");
        serverListeners.put(mychecking, mychecking.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot snap : dataSnapshot.getChildren()) {
                    String key = snap.getKey();
                    String newAdded = snap.getValue() + "\n";
                    writetoFile("ownMessageStatus", key, newAdded);
                    try {
                        String myActiveSession = getFirstLine("ActiveSession", "Session");
                        if (myActiveSession.equals(key) && !myActiveSession.equals("#")) {
                            CBoxActivity.tReceipt.setVisibility(View.VISIBLE);
                            if (newAdded.length() > 10 && !newAdded.startsWith("No Internet")) {
                                String rePhrased = rePhraseSeenTime(newAdded);
                                newAdded = newAdded.substring(newAdded.indexOf(" ") + 1);
                                CBoxActivity.tReceipt.setText("Seen, " + rePhrased + " " + newAdded);
                            } else {
                                CBoxActivity.tReceipt.setText(getFirstLine("ownMessageStatus", key));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Unlike the other listeners, this one reloads and deletes the node on every
                // event, even when there were no children.
                loadOfflineChats();
                mychecking.removeValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }));
    }

    /**
     * Compares the timestamp against 23:59:59 of today, so getDifferenceTimeTagR can label it by
     * whole days.
     */
    public String rePhraseSeenTime(String messageText) throws ParseException {
        String diff = "";
        if (messageText.length() != 0) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String todayT = df.format(new Date());
            String today = todayT.substring(0, todayT.indexOf(" "));
            today = today + " 23:59:59";
            diff = getDifferenceTimeTagR(today, messageText);
        }
        return diff;
    }

    /**
     * days is (message minus end of today) divided by a day, truncated toward zero. Today at 10:00
     * is 13:59:59 earlier, giving 0 and "Today". Yesterday at 10:00 is 1 day 13:59:59 earlier,
     * giving -1 and "Yesterday". Anything else returns the date part before the first space.
     */
    public String getDifferenceTimeTagR(String today, String messageText) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date1 = df.parse(messageText);
        Date date2 = df.parse(today);
        long diff = date1.getTime() - date2.getTime();
        long days = diff / (24 * 60 * 60 * 1000);
        String returnString = messageText.substring(0, messageText.indexOf(" "));
        if (days == -1) {
            returnString = "Yesterday";
        } else if (days == 0) {
            returnString = "Today";
        }
        return returnString;
    }

    public void nextActivity(
            final Context context, //App context
            final Class a, //Target activity
            final boolean cut // Clear the task
    ) {
        // cut adds NEW_TASK and CLEAR_TASK so the target replaces the whole back stack.
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of starting
        // another one, with no transition animation.
        if (!alertShow) {
            Intent intent = new Intent(context, a);
            if (cut) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    // Vellavo Functions

    public void writetoFile(String vellavoLocation, String FileName, String textData) {
        // Overwrites <cache>/<location>/<FileName> with textData, creating the folder and file as
        // needed. A name that resolves outside the folder is refused by isWithin. Every failure is
        // silent, so callers cannot tell whether the write happened.
        try {
            try {
                File subDirectory = new File(this.getCacheDir(), vellavoLocation);
                if (!subDirectory.exists()) {
                    subDirectory.mkdirs();
                }
            } catch (Exception ignored) {
            }
            File fl;
            try {
                fl = new File(this.getCacheDir() + "/" + vellavoLocation + "/", FileName);
                if (!isWithin(new File(this.getCacheDir(), vellavoLocation), fl)) {
                    return;
                }

                if (!fl.exists()) {
                    fl.createNewFile();
                }
            } catch (Exception ignored) {
                return;
            }
            FileWriter fw = null;
            try {
                fw = new FileWriter(fl, false);
                fw.write(textData);
            } catch (IOException ignored) {
            } finally {
                try {
                    if (fw != null) {
                        fw.close();
                    }
                } catch (IOException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * True only when the file exists and its canonical path lies inside the named folder. Any
     * exception yields false.
     */
    public boolean checkFileExist(String vellavoLocation, String FileName) {
        boolean value = false;
        try {
            File checkF = new File(this.getCacheDir() + "/" + vellavoLocation + "/", FileName);
            if (checkF.exists() && isWithin(new File(this.getCacheDir(), vellavoLocation), checkF)) {
                value = true;
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * The separator appended to the base makes the prefix test folder-exact: base /c/clist/ does
     * not accept /c/clistTemp/x. The base folder itself is not accepted either. Canonical paths
     * resolve ".." segments before the comparison.
     */
    private boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns "" when the file is missing or unreadable. For an existing empty file, readLine
     * gives null and this returns null.
     */
    public String getFirstLine(String vellavoLocation, String FileName) {
        String line = "";
        if (checkFileExist(vellavoLocation, FileName)) {
            try {
                File checkF = new File(this.getCacheDir() + "/" + vellavoLocation + "/", FileName);
                FileReader fileReader = new FileReader(checkF);
                BufferedReader reader = new BufferedReader(fileReader);
                try {
                    line = reader.readLine();
                } finally {
                    reader.close();
                }
            } catch (Exception ignored) {
            }
        }
        return line;
    }

    /**
     * A cached ID is not trusted when it is a placeholder, so the server's copy under the user's
     * node is used when present. When none exists, addUserCount runs and then a new ID is claimed.
     */
    public void checkVellavoID() {
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number");
        DatabaseReference mychecking = mNeDatabase.child(blockA).child(blockB).child(blockC).child(myPhoneNumberr).child("VellavoID");
        mychecking.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String VellavoID = dataSnapshot.getValue() + "";
                if (VellavoID.equals("null")) {
                    addUserCount();
                } else {
                    writetoFile("ID", "VellavoID", VellavoID);
                    vellavoIDD = getFirstLine("ID", "VellavoID");
                    vellavoID.setText("SM " + vellavoIDD);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Reads UserCount once and writes it back as the count plus one, stored as a string. A missing
     * node starts at "1". A value that is not an integer throws inside the callback, and then no
     * ID is requested.
     */
    public void addUserCount() {
        DatabaseReference mychecking = FirebaseDatabase.getInstance().getReference("Database").child("UserCount");
        mychecking.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String userCount = dataSnapshot.getValue() + "";
                if (userCount.equals("null")) {
                    mychecking.setValue("1");
                } else {
                    int nc = Integer.parseInt(userCount);
                    nc = nc + 1;
                    mychecking.setValue("" + nc);
                }
                getVellavoIDfromServer();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * The node holds the next free ID. An empty node hands out "001" and stores "002"; otherwise
     * the current value is claimed and its successor stored.
     */
    public void getVellavoIDfromServer() {
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("NewVellavoIDAvailable");
        final DatabaseReference mychecking = mNeDatabase;
        // The available ID is taken in a transaction, so two new users never get the same one.
        final String[] claimed = new String[1];
        // The handler can run more than once when another client changes the node first.
        // claimed[0] is overwritten on each run, so onComplete reads the key from the attempt that
        // committed.
        mychecking.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                String key = mutableData.getValue() + "";
                if (key.equals("null")) {
                    mutableData.setValue("002");
                    key = "001";
                } else {
                    String value = getServerIDforNextNewUser(key);
                    mutableData.setValue(value);
                }
                claimed[0] = key;
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Nothing is recorded unless the transaction committed. On commit, the
                // ID-to-number mapping, the number-to-ID link, the cache file and the label are
                // all written.
                if (!committed) {
                    return;
                }
                String key = claimed[0];
                DatabaseReference databaseVellavo = getVellavoIDDatabaseReference(key);
                databaseVellavo.child(key).setValue(myPhoneNumberr);
                DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number");
                DatabaseReference Updates = mNeDatabase.child(blockA).child(blockB).child(blockC).child(myPhoneNumberr).child("VellavoID");
                Updates.setValue(key);
                writetoFile("ID", "VellavoID", key);
                vellavoIDD = getFirstLine("ID", "VellavoID");
                vellavoID.setText("SM " + vellavoIDD);
            }
        });
    }

    /**
     * Splits the ID tree by length. Lengths 1 to 3 go to VellavoID/<length>. Lengths 4 to 9 add
     * one level per prefix, from length 1 up to length minus 3. "a001" goes to VellavoID/4/a,
     * "ab001" to VellavoID/5/a/ab, and "abc001" to VellavoID/6/a/ab/abc. Any other length returns
     * null.
     */
    public DatabaseReference getVellavoIDDatabaseReference(String key) {
        DatabaseReference databaseVellavo = null;
        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        String numberkey;
        int keyLength = key.length();
        if (keyLength == 1) {
            DatabaseReference reference = mDatabase.getReference("Database");
            DatabaseReference layer1 = reference.child("VellavoID");
            databaseVellavo = layer1.child("1");
        } else if (keyLength == 2) {
            DatabaseReference reference = mDatabase.getReference("Database");
            DatabaseReference layer1 = reference.child("VellavoID");
            databaseVellavo = layer1.child("2");
        } else if (keyLength == 3) {
            DatabaseReference reference = mDatabase.getReference("Database");
            DatabaseReference layer1 = reference.child("VellavoID");
            databaseVellavo = layer1.child("3");
        } else if (keyLength == 4) {
            numberkey = key.substring(0, 1);
            DatabaseReference reference = mDatabase.getReference("Database");
            DatabaseReference layer1 = reference.child("VellavoID");
            DatabaseReference layer2 = layer1.child("4");
            databaseVellavo = layer2.child(numberkey);
        } else if (keyLength == 5) {
            numberkey = key.substring(0, 1);
            DatabaseReference reference = mDatabase.getReference("Database");
            DatabaseReference layer1 = reference.child("VellavoID");
            DatabaseReference layer2 = layer1.child("5");
            DatabaseReference layer3 = layer2.child(numberkey);
            numberkey = key.substring(0, 2);
            databaseVellavo = layer3.child(numberkey);
        } else if (keyLength == 6) {
            numberkey = key.substring(0, 1);
            DatabaseReference reference = mDatabase.getReference("Database");
            DatabaseReference layer1 = reference.child("VellavoID");
            DatabaseReference layer2 = layer1.child("6");
            DatabaseReference layer3 = layer2.child(numberkey);
            numberkey = key.substring(0, 2);
            DatabaseReference layer4 = layer3.child(numberkey);
            numberkey = key.substring(0, 3);
            databaseVellavo = layer4.child(numberkey);
        } else if (keyLength == 7) {
            numberkey = key.substring(0, 1);
            DatabaseReference reference = mDatabase.getReference("Database");
            DatabaseReference layer1 = reference.child("VellavoID");
            DatabaseReference layer2 = layer1.child("7");
            DatabaseReference layer3 = layer2.child(numberkey);
            numberkey = key.substring(0, 2);
            DatabaseReference layer4 = layer3.child(numberkey);
            numberkey = key.substring(0, 3);
            DatabaseReference layer5 = layer4.child(numberkey);
            numberkey = key.substring(0, 4);
            databaseVellavo = layer5.child(numberkey);
        } else if (keyLength == 8) {
            numberkey = key.substring(0, 1);
            DatabaseReference reference = mDatabase.getReference("Database");
            DatabaseReference layer1 = reference.child("VellavoID");
            DatabaseReference layer2 = layer1.child("8");
            DatabaseReference layer3 = layer2.child(numberkey);
            numberkey = key.substring(0, 2);
            DatabaseReference layer4 = layer3.child(numberkey);
            numberkey = key.substring(0, 3);
            DatabaseReference layer5 = layer4.child(numberkey);
            numberkey = key.substring(0, 4);
            DatabaseReference layer6 = layer5.child(numberkey);
            numberkey = key.substring(0, 5);
            databaseVellavo = layer6.child(numberkey);
        } else if (keyLength == 9) {
            numberkey = key.substring(0, 1);
            DatabaseReference reference = mDatabase.getReference("Database");
            DatabaseReference layer1 = reference.child("VellavoID");
            DatabaseReference layer2 = layer1.child("9");
            DatabaseReference layer3 = layer2.child(numberkey);
            numberkey = key.substring(0, 2);
            DatabaseReference layer4 = layer3.child(numberkey);
            numberkey = key.substring(0, 3);
            DatabaseReference layer5 = layer4.child(numberkey);
            numberkey = key.substring(0, 4);
            DatabaseReference layer6 = layer5.child(numberkey);
            numberkey = key.substring(0, 5);
            DatabaseReference layer7 = layer6.child(numberkey);
            numberkey = key.substring(0, 6);
            databaseVellavo = layer7.child(numberkey);

        }
        return databaseVellavo;
    }

    /**
     * IDs are letters followed by three digits. The digits count up until 999 rolls over to the
     * letters: "001" becomes "002", "999" becomes "a001", and "a999" becomes "b001". When a letter
     * is z it resets to "a" and the carry moves left: "az999" becomes "ba001", and "z999" becomes
     * "aa001", with the loop ending without a result and the branch below adding a letter.
     */
    public String getServerIDforNextNewUser(String newID) {
        String returnID = "";
        int size = newID.length();
        if (size <= 3) {
            String rightDigits = newID;
            String newRightDigits = addOneDigit(rightDigits);
            if (newRightDigits.equals("GEN")) {
                returnID = "a001";
            } else {
                returnID = newRightDigits;
            }
        } else {
            String leftDigits = newID.substring(0, newID.length() - 3);
            String rightDigits = newID.substring(newID.length() - 3);
            String newRightDigits = addOneDigit(rightDigits);
            if (newRightDigits.equals("GEN")) {
                String leftDigitsTemp = "";
                for (int z = leftDigits.length() - 1; z >= 0; z--) {
                    String lRaw = Character.toString(leftDigits.charAt(z));
                    String newLeftDigits = addOneLetter(lRaw);
                    if (!newLeftDigits.equals("GEN")) {
                        returnID = leftDigits.substring(0, z) + newLeftDigits + leftDigitsTemp + "001";
                        break;
                    } else {
                        leftDigitsTemp = "a" + leftDigitsTemp;
                    }
                }
                if (returnID.length() == 0) {
                    returnID = "a" + leftDigitsTemp + "001";
                }
            } else {
                returnID = leftDigits + newRightDigits;
            }
        }
        return returnID;
    }

    /**
     * Read once per load. Later server changes are not picked up until the next load.
     */
    public void getFullTranslationLimit() {
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database");
        DatabaseReference mychecking = mNeDatabase.child("LanguageLimit");
        mychecking.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Object limit = dataSnapshot.getValue();
                if (limit != null) {
                    try {
                        fullTranslationLimit = Integer.parseInt(limit + "");
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Live listener: the value changes each time the server node changes, and an absent node sets
     * "1".
     */
    public void updateTranslationCharLimit() {
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number");
        final DatabaseReference mychecking = mNeDatabase.child(blockA).child(blockB).child(blockC).child(myPhoneNumberr).child("Features").child("LanguageLimit");
        serverListeners.put(mychecking, mychecking.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Object limit = dataSnapshot.getValue();
                if (limit == null) {
                    newLimitUsed = "1";
                } else {
                    newLimitUsed = limit + "";
                }
                System.out.println(newLimitUsed + "**************************************");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }));
    }

    /**
     * Increments a three-digit string and keeps leading zeros: "041" becomes "042" and "099"
     * becomes "100". "999" returns "GEN" to signal a carry. Input that is not an integer throws
     * NumberFormatException.
     */
    public String addOneDigit(String m) {
        String returnID = "";
        if (!m.equals("999")) {
            Integer rightDigitsInteger = Integer.parseInt(m);
            rightDigitsInteger = rightDigitsInteger + 1;
            String newRightDigits = "" + rightDigitsInteger;
            if (newRightDigits.length() == 1) {
                newRightDigits = "00" + newRightDigits;
            } else if (newRightDigits.length() == 2) {
                newRightDigits = "0" + newRightDigits;
            }
            returnID = newRightDigits;
        } else {
            returnID = "GEN";
        }
        return returnID;
    }

    /**
     * Returns the next lowercase letter, ignoring input case: "b" gives "c". "z" gives "GEN" as a
     * carry signal, and anything that is not a letter gives "".
     */
    public String addOneLetter(String lRaw) {
        String alphb[] = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
        String lAdded = "";
        for (int g = 0; g < alphb.length; g++) {
            if (lRaw.equalsIgnoreCase(alphb[g])) {
                if (!lRaw.equalsIgnoreCase("z")) {
                    g = g + 1;
                    lAdded = alphb[g];
                } else {
                    lAdded = "GEN";
                }
                break;
            }
        }
        return lAdded;
    }

    /**
     * Deletes only plain files in the cache folder and keeps subfolders. Any name containing
     * "Verification" is kept. A missing folder does nothing, and a failed listing throws into the
     * catch.
     */
    public void deleteAllFiles(String folder) {
        try {
            File dir = new File(this.getCacheDir(), folder);
            if (dir.exists()) {
                for (File child : Objects.requireNonNull(dir.listFiles())) {
                    if (child.isFile()) {
                        if (!child.getName().contains("Verification")) {
                            child.delete();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on a background thread. loadPhoneContacts must come before checkContactSync, which
     * reads the list it fills. All listeners use the blocks set in loadValues. Sign-in is started
     * first but not awaited, so the listeners may attach before authentication finishes.
     */
    public void runInBackground() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                firebaseSign();
                deleteAllFiles("cPendingbox");
                getMessagesfromServer();
                getMessagesfromServerCBox();
                getFullTranslationLimit();
                updateTranslationCharLimit();
                updateFirebaseClientMessageStatus();
                loadPhoneContacts();
                checkContactSync();
                getLockUpdatesfromServer();
                getLanguageUpdatesfromServer();
                updateLiveStatistics();
            }
        });
    }

    /**
     * Refreshes an existing user or starts anonymous sign-in. Neither result is awaited or
     * checked.
     */
    public void firebaseSign() {
        try {
            FirebaseApp.initializeApp(this);
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            if (mAuth.getCurrentUser() != null) {
                mAuth.getCurrentUser().reload();
            } else {
                mAuth.signInAnonymously();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows msg with two buttons that both just close the dialog, after a short vibration.
     */
    public void comingSoonAlert(String msg) {
        simpleVibrate();
        Typeface myfont = Typeface.createFromAsset(this.getAssets(), "fonts/Gilroy-Bold.ttf");
        Typeface myfontH = Typeface.createFromAsset(this.getAssets(), "fonts/Gilroy-Heavy.ttf");
        AlertDialog welcomeDialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(true)
                .setIcon(R.drawable.logo)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
        TextView welcomeMessage = welcomeDialog.findViewById(android.R.id.message);
        Button dialogfont = welcomeDialog.findViewById(android.R.id.button1); // Positive Button
        Button dialogfontCancel = welcomeDialog.findViewById(android.R.id.button3); // Neutral Button
        welcomeMessage.setTypeface(myfontH);
        dialogfont.setTypeface(myfont);
        dialogfontCancel.setTypeface(myfont);
    }

    /**
     * Each line of LanguageActivity.CList is read as "code,ISO". For the last line whose text
     * after the comma equals isoCode, the part before the comma is returned. It returns "" when
     * nothing matches.
     */
    public String countryCode(String isoCode) {
        String country[] = LanguageActivity.CList.split("\\r?\\n");
        String code = "";
        for (int i = 0; i < country.length; i++) {
            country[i] = country[i].trim();
            String countryIso = country[i].substring(country[i].indexOf(",") + 1);
            if (countryIso.equals(isoCode)) {
                code = country[i].substring(0, country[i].indexOf(","));
            }
        }
        return code;
    }

    /**
     * Stops at the first permission that is not granted. An empty array returns true.
     */
    public boolean checkPermissions(String k[]) {
        boolean returnCheck = true;
        int[] perm = new int[k.length];
        for (int j = 0; j < k.length; j++) {
            perm[j] = getApplicationContext().checkCallingOrSelfPermission(k[j]);
            if (perm[j] != PackageManager.PERMISSION_GRANTED) {
                returnCheck = false;
                break;
            }
        }
        return returnCheck;
    }

    /**
     * Removes only plain space characters. Dashes, brackets and other whitespace are kept.
     */
    public String removeSpace(String number) {
        StringBuilder nNumber = new StringBuilder();
        for (int z = 0; z < number.length(); z++) {
            char n = number.charAt(z);
            if (n != ' ') {
                nNumber.append(n);
            }
        }
        return nNumber.toString();
    }

    /**
     * Only numbers that end up exactly 13 characters long are kept, stored as "number#name".
     * Numbers of 12 or more characters only lose spaces. Numbers of 10 or 11 characters lose a
     * leading '0' and spaces and get "+" plus a country code: the SIM country's code, or the
     * stored CountryCode file when the SIM's is unknown. So "0" plus ten digits becomes "+CC" plus
     * the ten digits when CC has two digits.
     */
    public void loadPhoneContacts() {
        if (checkPermissions(PERMISSIONCONTACT)) {
            phoneContactsList.clear();
            String NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
            String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            Cursor phones = getContentResolver().query(uri, null, null, null, null);
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryIso = tm.getSimCountryIso().toUpperCase();
            if (phones != null) {
                // With an empty cursor moveToFirst fails, but the do-while still runs once.
                // getString then throws, the catch skips it, and moveToNext ends the loop.
                phones.moveToFirst();
                do {
                    try {
                        String name = phones.getString(phones.getColumnIndex(NAME));
                        String phoneNumber = phones.getString(phones.getColumnIndex(NUMBER));
                        String sPN = "";
                        if (phoneNumber.length() >= 12) {
                            StringBuilder nNumber = new StringBuilder();
                            for (int z = 0; z < phoneNumber.length(); z++) {
                                char n = phoneNumber.charAt(z);
                                if (n != ' ') {
                                    nNumber.append(n);
                                }
                            }
                            sPN = nNumber.toString();
                        } else if (phoneNumber.length() == 10 || phoneNumber.length() == 11) {
                            StringBuilder nNumber = new StringBuilder();
                            for (int z = 0; z < phoneNumber.length(); z++) {
                                char n = phoneNumber.charAt(z);
                                // Drop a leading trunk zero and any spaces
                                if (!((z == 0 && n == '0') || n == ' ')) {
                                    nNumber.append(n);
                                }
                            }
                            sPN = nNumber.toString();
                            if (countryCode(simCountryIso).length() != 0) {
                                sPN = "+" + countryCode(simCountryIso) + sPN;
                            } else {
                                sPN = "+" + getFirstLine("MyNumber", "CountryCode") + sPN;
                            }
                        }
                        if (sPN.length() == 13) {
                            phoneContactsList.add(sPN + "#" + name);
                        }
                    } catch (Exception ignored) {
                    }
                } while (phones.moveToNext());
                phones.close();
            }
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONCONTACT, PERMISSIONICONTACT);
        }
    }

    /**
     * Writes liveContacts/<number> as "number#name" when the file is missing or its content
     * changed, so unchanged contacts cause no write. loadOfflineChats later shows the text after
     * '#' as the chat name.
     */
    public void checkContactSync() {
        for (int i = 0; i < phoneContactsList.size(); i++) {
            try {
                String temp = phoneContactsList.get(i);
                String number = temp.substring(0, temp.indexOf("#"));
                if (number.length() == 13) {
                    String liveContacts = getFirstLine("liveContacts", number);
                    if (!checkFileExist("liveContacts", number) || !liveContacts.equals(temp)) {
                        writetoFile("liveContacts", number, temp);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Takes a snapshot when the screen is created. Volume changes the user makes later are not
     * seen, and the snapshot is what gets restored after each sound.
     */
    public void getAudioControls() {
        audio = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        originalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        fullVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Plays only in normal ringer mode with a nonzero music volume. The stream is raised to half
     * of maximum plus one for the clip and set back to originalVolume when it completes.
     */
    public void playSound(String actionType) {
        if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            if (originalVolume >= 1) {
                int middleVolume = (fullVolume / 2) + 1;
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, middleVolume, 0);
                playNotificationSound(audio, originalVolume, actionType);
            }
        }
    }


    /**
     * "incoming" and "ghost" pick their clips, and any other action plays the outgoing sound. When
     * the clip ends, the volume is restored and the player released, so each call creates and
     * frees its own MediaPlayer.
     */
    public void playNotificationSound(final AudioManager audiomanager, final int volume, String actionType) {
        final MediaPlayer mp;
        if (actionType.equals("incoming")) {
            mp = MediaPlayer.create(this, R.raw.incoming);
        } else if (actionType.equals("ghost")) {
            mp = MediaPlayer.create(this, R.raw.onof);
        } else {
            mp = MediaPlayer.create(this, R.raw.outgoing);
        }
        mp.start();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                } catch (Exception ignored) {
                }
                mp.release();
            }
        });
    }

    /**
     * Vibrates every time, then plays the ghost clip under the same ringer-mode and volume
     * conditions as playSound.
     */
    public void playGhostEffect() {
        simpleVibrate();
        if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            if (originalVolume >= 1) {
                int middleVolume = (fullVolume / 2) + 1;
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, middleVolume, 0);
                playNotificationSound(audio, originalVolume, "ghost");
            }
        }
    }

    /**
     * A 100 ms vibration, using VibrationEffect on API 26 and above and the older duration call
     * below that.
     */
    public void simpleVibrate() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked contact is read 10 ms later in a posted runnable. After spaces are removed, a
        // 13-character number is used as is and a 10-character one gets the "+91" prefix. Other
        // lengths open nothing, and neither does your own number.
        if (resultCode == RESULT_OK && requestCode == SELECT_PHONE_NUMBER) {
            Handler initialHandler = new Handler();
            initialHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uri contactUri = data.getData();
                        Cursor uriCursor = getContentResolver().query(contactUri, null, null, null, null);
                        uriCursor.moveToFirst();
                        int numberColumn = uriCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int nameColumn = uriCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        String phoneNumber = uriCursor.getString(numberColumn);
                        String phoneName = uriCursor.getString(nameColumn);
                        uriCursor.close();
                        CBoxActivity.reNameNumber = phoneName + "";
                        CBoxActivity.reVellavoIDU = "#";
                        phoneNumber = removeSpace(phoneNumber);
                        if (phoneNumber.length() == 13) {
                            CBoxActivity.rePhoneNumberr = phoneNumber;
                            if (!CBoxActivity.rePhoneNumberr.equals(myPhoneNumberr)) {
                                reMessageStatus = getFirstLine("oMessageStatus", CBoxActivity.rePhoneNumberr);
                                nextActivity(MainActivity.this, CBoxActivity.class, false);
                            }
                        } else if (phoneNumber.length() == 10) {
                            phoneNumber = "+91" + phoneNumber;
                            CBoxActivity.rePhoneNumberr = phoneNumber;
                            if (!CBoxActivity.rePhoneNumberr.equals(myPhoneNumberr)) {
                                reMessageStatus = getFirstLine("oMessageStatus", CBoxActivity.rePhoneNumberr);
                                nextActivity(MainActivity.this, CBoxActivity.class, false);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }, 10);
        }
    }

    /**
     * The whole snapshot is turned into a string and compared with the last one stored, so a
     * snapshot delivered twice is not appended twice. After the node is removed the next event
     * stringifies to "null", which is stored, and addNewMessageEntry then finds no children and
     * does nothing.
     */
    public void getMessagesfromServerCBox() {
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number");
        final DatabaseReference mychecking = mNeDatabase.child(blockA).child(blockB).child(blockC).child(myPhoneNumberr).child("UnreadChats").child("CBox");
        serverListeners.put(mychecking, mychecking.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String foolPrtection = dataSnapshot.getValue()+"";
                if(checkFileExist("LastMessage", "NonRepetiveMessage")) {
                    String FoolProtectContent = getFirstLine("LastMessage", "NonRepetiveMessage");
                    if (!FoolProtectContent.equals(foolPrtection)) {
                        writetoFile("LastMessage", "NonRepetiveMessage", foolPrtection);
                        addNewMessageEntry(dataSnapshot);
                    }
                } else {
                    writetoFile("LastMessage", "NonRepetiveMessage", foolPrtection);
                    addNewMessageEntry(dataSnapshot);
                }
                mychecking.removeValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        }));
    }

    /**
     * Each child is one sender, and its children are message lines joined with newlines in
     * snapshot order. The ID from field 8 of the first line is put in front of the key.
     * Ghost-marked batches are appended to temperoryGhost and others to cbox.
     */
    public void addNewMessageEntry(DataSnapshot dataSnapshot) {
        for (DataSnapshot snap : dataSnapshot.getChildren()) {
            String key = snap.getKey()+"";
            StringBuilder newAdded = new StringBuilder();
            int firstL=0;
            for (DataSnapshot snap1 : snap.getChildren()) {
                String fLine = snap1.getValue()+"";
                if(firstL==0) {
                    newAdded = new StringBuilder(fLine);
                } else {
                    newAdded.append("\n");
                    newAdded.append(fLine);
                }
                firstL = firstL + 1;
            }
            String Smatterr = getEighthSection((newAdded+"").split("\\r?\\n")[0]);
            if(!Smatterr.equals("#")) {
                key = Smatterr+key;
            }

            if (!newAdded.toString().contains("p~G~M~")) {
                writeCBox("cbox", key, newAdded.toString());
            } else {
                writeCBox("temperoryGhost", key, newAdded.toString());
            }
            String myActiveSession = getFirstLine("ActiveSession", "Session");
            // When the sender's chat is open, the lines go straight into CBoxActivity's list and
            // its unread count resets. Keys of 13 characters or fewer get a read timestamp, and
            // other chats get "Delivered", both sent to the sender's node and cached. The incoming
            // sound plays once per sender, not once per line.
            if (myActiveSession.equals(key) && !myActiveSession.equals("#")) {
                CBoxActivity.tReceipt.setVisibility(View.GONE);
                addtoAdapterCurrentSession(newAdded.toString(), key);
                updateNewMessageCountCBox(key, 0);
                if (key.length() <= 13) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String today = df.format(new Date());
                    reMessageStatus = getFirstLine("oMessageStatus", key);
                    updateFirebaseClientMessageStatus(key, today);
                    writetoFile("oMessageStatus",  key, today);
                    writetoFile("ownMessageStatus", key, "Nil");
                }
            } else {
                if (key.length() <= 13) {
                    updateFirebaseClientMessageStatus(key, "Delivered");
                    writetoFile("oMessageStatus",  key, "Delivered");
                    writetoFile("ownMessageStatus", key, "Nil");
                }
            }
            playSound("incoming");
        }
    }

    /**
     * Writes state at the sender's node under MessageStatus/<own number>, which is where that
     * sender's updateFirebaseClientMessageStatus listener reads it. The blocks are cut from key
     * the same way as the user's own, so key needs at least 8 characters.
     */
    public void updateFirebaseClientMessageStatus(String key, String state) {
        String blockA = key.substring(0, 3);
        String blockB = key.substring(3, 4);
        String blockC = key.substring(3, 8);
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number");
        DatabaseReference mychecking = mNeDatabase.child(blockA).child(blockB).child(blockC).child(key).child("MessageStatus").child(myPhoneNumberr);
        mychecking.setValue(state);
    }

    /**
     * Adds a separator row labelled "Today", "Yesterday" or a date only when the label differs
     * from the last one CBoxActivity shows. Consecutive messages from the same day therefore share
     * one separator.
     */
    public void timeDateCheckAdd(String messageTime) throws ParseException {
        String diff = "";
        if (messageTime.length() != 0) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String todayT = df.format(new Date());
            String today = todayT.substring(0, todayT.indexOf(" "));
            today = today + " 23:59:59";
            diff = getDifferenceTimeTag(today, messageTime);
        }
        // An empty time gives an empty label, so no separator is added.
        if (diff.length() != 0 && !diff.equals(CBoxActivity.relastDay)) {
            CBoxActivity.relastDay = diff;
            CBoxActivity.arrayList.add(getObjectWithData("#", "#", "#", "#", diff, "#", "#", "#", "#", "#", "#"));
        }
    }

    public CBoxPopulate getObjectWithData(String data1, String data2, String data3, String data4, String data5, String data6, String data7, String data8, String data9, String data10, String data11) {
        return new CBoxPopulate(data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11);
    }

    /**
     * Same day arithmetic as getDifferenceTimeTagR: the result is truncated toward zero, so 0
     * means today and -1 yesterday. The same labels come out, with the checks in the other order.
     */
    public String getDifferenceTimeTag(String today, String messageText) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date1 = df.parse(messageText);
        Date date2 = df.parse(today);
        long diff = date1.getTime() - date2.getTime();
        long days = diff / (24 * 60 * 60 * 1000);
        String returnString = messageText.substring(0, messageText.indexOf(" "));
        if (days == 0) {
            returnString = "Today";
        } else if (days == -1) {
            returnString = "Yesterday";
        }
        return returnString;
    }

    /**
     * Same counter files as updateNewMessageCount but without the repeat check. A count that is
     * not a number throws here to the caller.
     */
    public void updateNewMessageCountCBox(String number, int value) {
        int num = 0;
        if (checkFileExist("NewMessageCount", number)) {
            String nocount = getFirstLine("NewMessageCount", number);
            num = Integer.parseInt(nocount);
        }
        if (value == 1) {
            num = num + 1;
            writetoFile("NewMessageCount",  number, num + "");
        } else {
            writetoFile("NewMessageCount", number, "0");
        }
    }

    /**
     * Takes text, time, number, last time, field 4 as relastTime, field 8 as user name and field
     * 10 as message type, and stops reading there. The other row fields stay empty. A separator is
     * added when the day changes, then the row is appended.
     */
    public void addtoAdapterCurrentSession(String line, String key) {
        try {
            Scanner str = new Scanner(line).useDelimiter("\u236D");
            String text = "", time = "", number = "", userName = "", lastTime = "", status = "", lastMessageStatus = "", userNumber = "", typeM = "";
            int c = 0;
            while (str.hasNext()) {
                String data = str.next();
                if (c == 0) {
                    text = data;
                } else if (c == 1) {
                    time = data;
                } else if (c == 2) {
                    number = data;
                } else if (c == 3) {
                    lastTime = data;
                } else if (c == 4) {
                    relastTime = data;
                } else if (c == 8) {
                    userName = data;
                } else if (c == 10) {
                    typeM = data;
                    break;
                }
                c = c + 1;
            }
            String phraseText = transformLineMessage(text);
            number = transformLineMessage(number);

            timeDateCheckAdd(relastTime);
            CBoxPopulate b = getObjectWithData(phraseText, time, number, lastTime, "#", status, lastMessageStatus, userNumber, userName, "", typeM);
            CBoxActivity.arrayList.add(b);

            // The read timestamp is sent for key but cached under CBoxActivity.rePhoneNumberr, the
            // number of the chat CBoxActivity currently has open.
            if (key.length() <= 13) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String today = df.format(new Date());
                updateFirebaseClientMessageStatusCBox(today, key);
                writetoFile("oMessageStatus",  CBoxActivity.rePhoneNumberr, today);
                writetoFile("ownMessageStatus", CBoxActivity.rePhoneNumberr, "Nil");
            }
            // The receipt label shows the cached own status, or is hidden when it is "Nil" or
            // missing.
            if (checkFileExist("ownMessageStatus", CBoxActivity.rePhoneNumberr)) {
                String lineM = getFirstLine("ownMessageStatus", CBoxActivity.rePhoneNumberr);
                if (!lineM.equals("Nil")) {
                    CBoxActivity.tReceipt.setText(lineM);
                } else {
                    CBoxActivity.tReceipt.setVisibility(View.GONE);
                }
            } else {
                CBoxActivity.tReceipt.setVisibility(View.GONE);
            }
            CBoxActivity.cBoxAdapter.updateList(CBoxActivity.arrayList);
            // The scroll is posted so it runs after the list update has been laid out, landing on
            // the new last row.
            CBoxActivity.chatViewR.post(new Runnable() {
                @Override
                public void run() {
                    // scroll to bottom
                    CBoxActivity.chatViewR.scrollToPosition(CBoxActivity.cBoxAdapter.getItemCount() - 1);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Same line-break conversion as transformMessageAttachment, without attachment labelling,
     * because the open chat shows the raw line text.
     */
    public String transformLineMessage(String text) {
        if (text.contains("<br />")) {
            StringBuilder textSB = new StringBuilder();
            String[] textArray = text.split("<br />");
            for (String textArray1 : textArray) {
                textSB.append(textArray1);
                textSB.append("\n");
            }
            text = textSB + "";
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Same write as updateFirebaseClientMessageStatus, but with the parameters in the other order:
     * state first, then key.
     */
    public void updateFirebaseClientMessageStatusCBox(String state, String key) {
        String blockA = key.substring(0, 3);
        String blockB = key.substring(3, 4);
        String blockC = key.substring(3, 8);
        DatabaseReference mNeDatabase = FirebaseDatabase.getInstance().getReference("Database").child("Number");
        DatabaseReference mychecking = mNeDatabase.child(blockA).child(blockB).child(blockC).child(key).child("MessageStatus").child(myPhoneNumberr);
        mychecking.setValue(state);
    }

    /**
     * Appends a newline and then the text, so each batch starts on its own line and a new file
     * begins with an empty line. Names that resolve outside the folder are refused.
     */
    public void writeCBox(String vellavoLocation, String rePhoneNumberr, String newAdded) {
        try {
            try {
                File subDirectory = new File(this.getCacheDir(), vellavoLocation);
                if (!subDirectory.exists()) {
                    subDirectory.mkdirs();
                }
            } catch (Exception ignored) {
            }
            File fl;
            try {
                fl = new File(this.getCacheDir() + "/" + vellavoLocation + "/", rePhoneNumberr);
                if (!isWithin(new File(this.getCacheDir(), vellavoLocation), fl)) {
                    return;
                }
                if (!fl.exists()) {
                    fl.createNewFile();
                }
            } catch (Exception ignored) {
                return;
            }
            FileWriter fw = null;
            try {
                fw = new FileWriter(fl, true);
                fw.write("\n" + newAdded);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fw != null) {
                        fw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Local defaults are written first. The token callback later reads the number back from
     * MyNumber/Number, so that file must be written before it runs. The profile fields are then
     * set under the user's node, and the default avatar is uploaded.
     */
    public void onManualVerification(
            final String uName,  // Name of The Current User
            final String NNumber,  // Contact Number of Current User
            final String googleId,  // Google ID of Current User
            final String Iso2 // Country code of Current User
    ) {
        try {
            anonymousRegistration();
            writetoFile("Verification", "VerificationCheck", "VerificationTrue");
            writetoFile("MyNumber", "CountryCode", Iso2);
            writetoFile("MyNumber", "Number", NNumber);
            writetoFile("Language", "GeneralLanguage", "Translation OFF");
            writetoFile("Ghost", "GeneralGhost", "off");
            writetoFile("ID", "VellavoID", "Vellavo ID");
            writetoFile("UserName", "Name", uName);
            writetoFile("Mode", "Mode", "Personal");

            // The messaging token is saved under NotificationID once it arrives. A failed token
            // task writes nothing.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    String token = task.getResult() + "";
                    String number = getFirstLine("MyNumber", "Number");
                    String fbA = number.substring(0, 3);
                    String fbB = number.substring(3, 4);
                    String fbC = number.substring(3, 8);
                    FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
                    DatabaseReference reference = mDatabase.getReference("Database");
                    DatabaseReference Number = reference.child("Number");
                    DatabaseReference A = Number.child(fbA);
                    DatabaseReference B = A.child(fbB);
                    DatabaseReference C = B.child(fbC);
                    DatabaseReference userNode = C.child(number);
                    DatabaseReference NID = userNode.child("NotificationID");
                    NID.setValue(token);
                }
            });
            // NNumber needs at least 8 characters for these cuts. If it has fewer, substring
            // throws and the catch skips the remaining profile writes and the avatar upload.
            String nA = NNumber.substring(0, 3);
            String nB = NNumber.substring(3, 4);
            String nC = NNumber.substring(3, 8);
            FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
            DatabaseReference reference = mDatabase.getReference("Database");
            DatabaseReference Number = reference.child("Number");
            DatabaseReference A = Number.child(nA);
            DatabaseReference B = A.child(nB);
            DatabaseReference C = B.child(nC);
            DatabaseReference userNode = C.child(NNumber);
            DatabaseReference languageReference = userNode.child("Language");
            languageReference.setValue("Translation OFF");
            DatabaseReference IUpdate = userNode.child("IUpdate");
            IUpdate.setValue(0);
            DatabaseReference nm = userNode.child("Name");
            nm.setValue(uName);
            DatabaseReference ImageCount = userNode.child("ImageCount");
            ImageCount.setValue("0");
            DatabaseReference NGoogle = userNode.child("GoogleID");
            NGoogle.setValue(googleId);
            uploadDefaultImage(1, null, NNumber);
        } catch (Exception ignored) {
        }
    }

    /**
     * method 0 loads the image from file, and any other value uses the bundled default drawable.
     * The picture is PNG-encoded and stored at Vellavo/<number without its first character>0.png,
     * so "+1234567890" becomes "12345678900.png". The progress dialog is closed on success or
     * failure.
     */
    public void uploadDefaultImage(int method, Uri file, String number) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Uploading...");
        progressDialog.show();
        Bitmap thumbnail;
        byte[] imageData;
        try {
            if (method == 0) {
                thumbnail = MediaStore.Images.Media.getBitmap(this.getContentResolver(), file);
            } else {
                thumbnail = BitmapFactory.decodeResource(this.getResources(), R.drawable.dimage);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, output);
            imageData = output.toByteArray();
            StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/png").build();
            FirebaseStorage mStorageRef = FirebaseStorage.getInstance();
            StorageReference storageReference = mStorageRef.getReference();
            number = number.substring(1) + "0";
            final UploadTask uploadTask = storageReference.child("Vellavo/" + number + ".png").putBytes(imageData, metadata);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    progressDialog.dismiss();
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    progressDialog.dismiss();
                }
            }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                    // Percent of bytes sent so far. An upload whose total size is above the fixed
                    // byte limit is cancelled and its dialog closed.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    if (taskSnapshot.getTotalByteCount() > 206420000) {
                        progressDialog.dismiss();
                        uploadTask.cancel();
                    }
                    progressDialog.setMessage(((int) progress) + "% Uploaded");
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts anonymous sign-in. The completion callback is tied to this activity and does nothing
     * with the result.
     */
    public void anonymousRegistration() {
        try {
            FirebaseApp.initializeApp(this);
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            mAuth.signInAnonymously()
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                        }
                    });
        } catch (Exception ignored) {
        }
    }

}
