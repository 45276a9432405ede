/*
 * A settings screen that switches a dark-mode flag, opens a chat with a fixed contact, gates
 * private messaging behind the contacts permissions, and turns a picked contact into a chat
 * target. The dark-mode flag is a one-line file, DarkMode/Dark, under the app cache directory,
 * written by writetoFile and read back through checkFileExist and getFirstLine. Layout, overlays
 * and toggle image in onCreate all depend on that flag. Before CBoxActivity is started, its static
 * fields (reNameNumber, reVellavoIDU, rePhoneNumberr and others) are filled in, so they must be
 * assigned before nextActivity is called.
 */
package com.vellavo.vellavo;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdditionalSettings extends AppCompatActivity {
    Button ContactB;
    Button DarkB;
    Button PrivateB;
    TextView asettingstitle;
    ImageView contacto;
    TextView contacts;
    ImageView darko;
    ImageButton darkon;
    TextView darktitle;
    TextView privateN;
    ImageView privateo;
    /**
     * Request code that onActivityResult checks for, so only results coming back under 9 are
     * handled as a picked phone contact.
     */
    private static final int SELECT_PHONE_NUMBER = 9;
    /**
     * Read and write contacts are requested together under request code 0 by privateMessaging.
     */
    String[] PERMISSIONCONTACT = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    int PERMISSIONICONTACT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dark mode swaps in a separate layout and also recolours the status bar. The translucent
        // flag is cleared and the bar-background flag added because setStatusBarColor needs both.
        if (checkDarkMode()) {
            setContentView(R.layout.activity_additional_settingsb);
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorGTitle));
        } else {
            setContentView(R.layout.activity_additional_settings);
        }
        this.contacts = findViewById(R.id.contacttitle);
        this.privateN = findViewById(R.id.privatenumbertitle);
        this.asettingstitle = findViewById(R.id.settingstitle);
        this.darktitle = findViewById(R.id.darktitle);
        this.darkon = findViewById(R.id.onof);
        // The overlay buttons are only looked up in dark mode, so in light mode ContactB,
        // PrivateB, DarkB and their overlays stay null.
        if (checkDarkMode()) {
            this.ContactB = findViewById(R.id.contactb);
            this.PrivateB = findViewById(R.id.privateb);
            this.DarkB = findViewById(R.id.darkb);
            this.contacto = findViewById(R.id.contactboverlay);
            this.privateo = findViewById(R.id.privateboverlay);
            this.darko = findViewById(R.id.darkboverlay);
            performButtonEffect(this.ContactB, this.contacto);
            performButtonEffect(this.PrivateB, this.privateo);
            performButtonEffect(this.DarkB, this.darko);
        }
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.ttf");
        this.contacts.setTypeface(typeface);
        this.privateN.setTypeface(typeface);
        this.asettingstitle.setTypeface(typeface);
        this.darktitle.setTypeface(typeface);
        // Only the dark state sets the toggle image here, so in light mode the toggle shows
        // whatever image the light layout declares.
        if (checkDarkMode()) {
            this.darkon.setImageResource(R.drawable.onbutton);
        }
    }

    /**
     * Shows the overlay on ACTION_DOWN and sets it to GONE on ACTION_UP. Returning
     * false leaves the touch unconsumed, so the view's normal click handling still runs.
     */
    public static void performButtonEffect(View v, final ImageView effectView) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v2, MotionEvent event) {
                int eventAction = event.getAction();
                // show the overlay while pressed, hide it on release
                if (eventAction != MotionEvent.ACTION_DOWN) {
                    if (eventAction == MotionEvent.ACTION_UP) {
                        effectView.setVisibility(View.GONE);
                    }
                } else {
                    effectView.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
    }

    /**
     * A missing file counts as "Off", and only the exact text "On" returns true. An empty file
     * makes getFirstLine return null, and a read error makes it return "", so both give false.
     */
    public boolean checkDarkMode() {
        String line;
        if (checkFileExist("DarkMode", "Dark")) {
            line = getFirstLine("DarkMode", "Dark");
        } else {
            line = "Off";
        }
        if ("On".equals(line)) {
            return true;
        }
        return false;
    }

    public void closeBox(View Vw) {
        finish();
    }

    public void contactUs(View Vw) {
        // CBoxActivity reads these static fields, so they are set before launch. Passing false
        // keeps this screen on the back stack, so Back returns here.
        CBoxActivity.reNameNumber = "#";
        CBoxActivity.reVellavoIDU = "001";
        CBoxActivity.rePhoneNumberr = "+915550100100";
        CBoxActivity.myCPhoneNumberr = MainActivity.myPhoneNumberr;
        nextActivity(this, CBoxActivity.class, false);
    }

    /**
     * Both buttons only cancel the dialog. The fonts are applied after show() because the dialog's
     * message and button views are only found once it is shown.
     */
    public void comingSoonAlert(String warning) {
        simpleVibrate();
        final Typeface fontmeup = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.ttf");
        final Typeface heavy = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Heavy.ttf");
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(warning).setCancelable(true).setIcon(R.drawable.logo).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        Button button = alertDialog.findViewById(android.R.id.button1);
        Button neutralButton = alertDialog.findViewById(android.R.id.button3);
        messageText.setTypeface(heavy);
        button.setTypeface(fontmeup);
        neutralButton.setTypeface(fontmeup);
    }

    public void simpleVibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and above needs a VibrationEffect.
            // Both branches vibrate for 100 ms.
            v.vibrate(VibrationEffect.createOneShot(100L, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(100L);
        }
    }

    /**
     * Flips the stored state: a current "On" turns dark mode off, and anything else, including no
     * file, turns it on.
     */
    public void darkMode(View Vw) {
        String line;
        if (checkFileExist("DarkMode", "Dark")) {
            line = getFirstLine("DarkMode", "Dark");
        } else {
            line = "Off";
        }
        if ("On".equals(line)) {
            changeMode(false);
        } else {
            changeMode(true);
        }
    }

    /**
     * The new value is written before the restart. The back stack is cleared, so this activity is
     * finished and MainActivity starts as a fresh task.
     */
    public void changeMode(boolean mode) {
        if (mode) {
            writetoFile("DarkMode", "Dark", "On");
            this.darkon.setImageResource(R.drawable.onbutton);
        } else {
            BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.offbutton);
            writetoFile("DarkMode", "Dark", "Off");
            this.darkon.setImageResource(R.drawable.offbutton);
        }
        nextActivity(this, MainActivity.class, true);
    }

    /**
     * Creates the folder if needed, then overwrites the file with data, since append is false, and
     * adds no line break. Errors are caught and nothing is reported, so callers cannot tell
     * whether the write succeeded.
     */
    public void writetoFile(String folder, String filename, String data) {
        try {
            File folderfile = new File(getCacheDir(), folder);
            if (!folderfile.exists()) {
                folderfile.mkdirs();
            }
        } catch (Exception e) {
        }
        try {
            // This path is built the same way as in checkFileExist and getFirstLine. The three
            // must match, or the flag is written to one place and read from another.
            File gpxfile = new File(getCacheDir() + "/" + folder + "/", filename);
            if (!gpxfile.exists()) {
                gpxfile.createNewFile();
            }
            FileWriter fileWriter = null;
            try {
                try {
                    fileWriter = new FileWriter(gpxfile, false);
                    fileWriter.write(data);
                    fileWriter.close();
                } catch (Throwable th) {
                    try {
                        fileWriter.close();
                    } catch (Exception e2) {
                    }
                    throw th;
                }
            } catch (Exception e3) {
                fileWriter.close();
            }
        } catch (Exception e4) {
        }
    }

    /**
     * If either contacts permission is missing, only the permission request is made, so the user
     * must tap again after granting. With both granted, it shows the notice.
     */
    public void privateMessaging(View Vw) {
        if (checkPermissions(this.PERMISSIONCONTACT)) {
            comingSoonAlert("Coming Soon");
        } else {
            ActivityCompat.requestPermissions(this, this.PERMISSIONCONTACT, this.PERMISSIONICONTACT);
        }
    }

    /**
     * When clearTask is true, NEW_TASK and CLEAR_TASK drop the existing back stack. NO_ANIMATION is
     * always added.
     */
    public void nextActivity(Context con, Class<?> target, boolean clearTask) {
        Intent nextscreen = new Intent(con, target);
        if (clearTask) {
            nextscreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            nextscreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        nextscreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(nextscreen);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, final Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Any other result, or another request code, is ignored.
        if (resultCode == RESULT_OK && reqCode == SELECT_PHONE_NUMBER) {
            // The user's own number, or "" when that file is absent. It is used to skip opening a
            // chat with oneself.
            String myPhoneNumberr = getFirstLine("MyNumber", "Number");
            // A whole-second timestamp string that is later prefixed to the chosen number.
            CBoxActivity.privateNumber = getHM();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        String phoneNumberr = "";
                        Uri uri = data.getData();
                        // The returned URI points at the picked contact, and only the first row is
                        // read. The "" + prefix below turns a null name into the text "null".
                        Cursor cursor = AdditionalSettings.this.getContentResolver().query(uri, null, null, null, null);
                        cursor.moveToFirst();
                        int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        phoneNumberr = cursor.getString(phoneIndex);
                        CBoxActivity.reNameNumber = "" + cursor.getString(nameIndex);
                        cursor.close();
                        CBoxActivity.reVellavoIDU = "#";
                        // Only spaces are removed, so a number still holding dashes or brackets
                        // matches neither length and no chat opens.
                        String phoneNumberr2 = AdditionalSettings.this.removeSpace(phoneNumberr);
                        // Thirteen characters is taken as a number already in full form with its
                        // prefix. For example "+91 98765 43210" loses its two spaces and becomes
                        // 13 characters long.
                        if (phoneNumberr2.length() == 13) {
                            CBoxActivity.rePhoneNumberr = phoneNumberr2;
                            // Picking one's own number does nothing. Otherwise the stored number
                            // becomes the timestamp followed by the number.
                            if (!CBoxActivity.rePhoneNumberr.equals(myPhoneNumberr)) {
                                CBoxActivity.rePhoneNumberr = CBoxActivity.privateNumber + CBoxActivity.rePhoneNumberr;
                                nextActivity(AdditionalSettings.this, CBoxActivity.class, false);
                            }
                        } else if (phoneNumberr2.length() == 10) {
                            CBoxActivity.rePhoneNumberr = "+91" + phoneNumberr2;
                            if (!CBoxActivity.rePhoneNumberr.equals(myPhoneNumberr)) {
                                CBoxActivity.rePhoneNumberr = CBoxActivity.privateNumber + CBoxActivity.rePhoneNumberr;
                                nextActivity(AdditionalSettings.this, CBoxActivity.class, false);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }, 10L);
        }
    }

    /**
     * Formatting the current time to the second and parsing it back drops the milliseconds. For
     * example, a time whose millis end in 750 comes back ending in 000.
     */
    public String getHM() {
        Date date = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedTime = dateFormat.format(new Date());
            date = dateFormat.parse(formattedTime);
        } catch (Exception e) {
        }
        long timestamp = date.getTime();
        return "" + timestamp;
    }

    /**
     * Returns false both when the file is absent and when the check throws.
     */
    public boolean checkFileExist(String folder, String filename) {
        boolean check = false;
        try {
            File filereadtest = new File(getCacheDir() + "/" + folder + "/", filename);
            if (filereadtest.exists()) {
                check = true;
            }
        } catch (Exception e) {
        }
        return check;
    }

    /**
     * Returns the first line without its line ending. It returns "" when the file is absent or
     * reading fails, and null when the file is empty, because readLine returns null at end of
     * file.
     */
    public String getFirstLine(String folder, String filename) {
        boolean check = checkFileExist(folder, filename);
        String line = "";
        if (check) {
            try {
                File filereadTwo = new File(getCacheDir() + "/" + folder + "/", filename);
                FileReader fr = new FileReader(filereadTwo);
                BufferedReader br = new BufferedReader(fr);
                try {
                    line = br.readLine();
                    br.close();
                } catch (Throwable th) {
                    try {
                        br.close();
                    } catch (Exception e) {
                    }
                    throw th;
                }
            } catch (Exception e2) {
            }
        }
        return line;
    }

    /**
     * Removes only the plain space character, so tabs and other whitespace are kept. For example
     * "98 76" becomes "9876".
     */
    public String removeSpace(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The method returns false at the first permission not granted. An empty array returns true.
     */
    public boolean checkPermissions(String[] permissions) {
        int[] res = new int[permissions.length];
        boolean test = false;
        for (int i = 0; i < permissions.length; i++) {
            res[i] = getApplicationContext().checkCallingOrSelfPermission(permissions[i]);
            if (res[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        test = true;
        return test;
    }
}
