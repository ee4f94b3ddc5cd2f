/*
 * Runs the trainer's home screen: a flipper holding three pages (tests, an HTML guide in a
 * WebView, and settings), switched by toggle-button tabs, with a fourth "more" tab that opens an
 * app gallery. Start-up order matters: loadSettings reads preferences and upgrade state, readIndex
 * loads the pinyin index into the shared TCPinyinStore, updateContents builds the pages and pushes
 * settings into the controls, and the first onStart generates the first test. Each test comes from
 * TCPinyinStore and is shaped by trainingTypeSetting and sketchSetting. The test layout reports
 * right or wrong answers back here, which updates the score, prepends the test to previousTests
 * for the review screen, and starts the next test. In lite mode every new test uses up a daily
 * allowance kept in preferences, and a successful upgrade turns lite mode off.
 */
package com.quanetia.pinyintrainer.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanetia.pinyintrainer.BuildConfig;
import com.quanetia.pinyintrainer.R;
import com.quanetia.pinyintrainer.model.TCPinyinStore;
import com.quanetia.pinyintrainer.model.TCPinyinTest;
import com.quanetia.pinyintrainer.utils.TCMediaUtils;
import com.quanetia.pinyintrainer.utils.TCStringUtils;
import com.quanetia.pinyintrainer.view.BadgeView;
import com.quanetia.pinyintrainer.view.TCAbstractPinyinTestLayout;
import com.quanetia.pinyintrainer.view.TCAbstractPinyinTestLayoutListener;
import com.quanetia.pinyintrainer.view.TCToneDrawingPinyinTestLayout;
import com.quanetia.pinyintrainer.view.TCViewFlipper;
import com.quanetia.pinyintrainer.view.TCWordButtonPinyinTestLayout;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles clicks for the tabs and buttons, listens for test answers, and serves as
 * the guide page's JavaScript bridge.
 */
public class TCHomeActivity extends Activity implements View.OnClickListener, TCAbstractPinyinTestLayoutListener {
    // Constants ---------------------------------------------------
    private static final String LOG_TAG = "TCHomeActivity";

    /**
     * Passed unchanged to every TCAppGalleryActivity call: store, gallery and upgrade.
     */
    private static final int VARIANT = BuildConfig.VARIANT;

    /**
     * Path inside the assets; it is handed to TCPinyinStore.readPinyinIndex by readIndex.
     */
    private static final String ASSETS_PATH_TO_PINYIN_SOUNDS_INDEX = "pinyin/" + "index.txt";
    /**
     * loadGuide fills %s with the language_code string resource.
     */
    private static final String ASSETS_PATH_TO_GUIDE_FILE_FORMAT = "file:///android_asset/html/PinyinGuide_%s.htm";
    /**
     * guideSoundForPinyin builds a guide sound path from this prefix, the sound name TCPinyinStore
     * derives from the pinyin, and AUDIO_EXTENSION.
     */
    private static final String ASSETS_PATH_TO_GUIDE_SOUNDS = "pinyin/";
    private static final String AUDIO_EXTENSION = ".mp3";

    /**
     * Lower and upper bound on the number of answer alternatives, passed to every generateTest
     * call.
     */
    private static final int TRAINING_MIN_ALTERNATIVES = 2;
    private static final int TRAINING_MAX_ALTERNATIVES = 5;
    /**
     * These values are stored in preferences and mapped to radio ids and back; RANDOM is the
     * default when nothing is stored yet.
     */
    private static final int TRAINING_TYPE_SETTING_SINGLE_TONES = 0;
    private static final int TRAINING_TYPE_SETTING_DOUBLE_TONES = 1;
    private static final int TRAINING_TYPE_SETTING_INITIALS = 2;
    private static final int TRAINING_TYPE_SETTING_RANDOM = 3;

    private static final int MAX_LITE_USAGES_DAILY = 25;

    /**
     * Key holding the day number of the last lite usage count; PREF_KEY_USAGES_COUNT holds the
     * remaining count for that day.
     */
    private static final String PREF_KEY_USAGES_DAYS = "volume-setting-pinyin";
    private static final String PREF_KEY_USAGES_COUNT = "tone-count";
    private static final String PREF_KEY_UPGRADED = "mysterious-setting";
    private static final String PREF_KEY_TRAINING_TYPE = "training-type";
    /**
     * Prefix only: the tip string's resource id is appended, so each tip has its own shown flag.
     */
    private static final String PREF_KEY_TIP_SHOWN = "shown-tip-";
    private static final String PREF_KEY_SKETCHING = "use-sketching";

    // Attributes --------------------------------------------------

    private final int REQUEST_FOR_REVIEW = 1;

    private Button titleBarButtonUpgrade;

    /**
     * Created only in lite mode, so it stays null after a start in full mode.
     */
    private BadgeView upgradeBadge;

    private ViewGroup testsLayout;
    private ScrollView settingsLayout;
    private WebView guideLayout;

    private LinearLayout testsParent;
    private ImageButton hearAgainButton;
    private Button reviewButton;

    private TextView caption;

    private TCViewFlipper flipper;
    /**
     * Maps toggle-button ids to their flipper pages; onClick uses membership in this map to tell
     * tab clicks from other buttons.
     */
    private HashMap<Integer, View /*page*/> tabsAndPages;

    private int trainingTypeSetting;
    private boolean sketchSetting;
    private boolean upgradeSetting = false;

    /**
     * Running totals for this activity instance, written to the score views each time nextTest
     * shows a test.
     */
    private int numRight;
    private int numWrong;

    /**
     * Null until the first test is generated; it keeps the last layout if generating a new test
     * fails.
     */
    TCAbstractPinyinTestLayout testLayout = null;
    /**
     * Newest first, since each answered test is inserted at index 0.
     */
    private ArrayList<TCPinyinTest> previousTests;

    /**
     * Keeps the settings volume slider in step with system volume changes; registered in onStart,
     * unregistered in onStop.
     */
    @SuppressWarnings("deprecation")
    private VolumeContentObserver volumeContentObserver;

    /**
     * Makes only the first onStart produce a test, so coming back from review or another activity
     * keeps the current test and does not use up a lite usage.
     */
    private boolean firstStart = true;

    private FirebaseAnalytics mFirebaseAnalytics;

    // Activity methods ------------------------------------------------
    /**
     * 1st phase
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Has to run before anything calls isLite, because isLite reads upgradeSetting, which
        // loadSettings sets.
        loadSettings(); // note: detection of unlock happens here

        // With a null Handler the callbacks are not posted to the main thread, which is why
        // updateVolumeBar applies its changes through runOnUiThread.
        volumeContentObserver = new VolumeContentObserver(this, null);

        // Makes the hardware volume keys change the music stream, the same stream the settings
        // slider and test audio use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.home_activity);

        // The index is loaded before any test is generated, since nextTest and the guide methods
        // query TCPinyinStore.
        readIndex();

        caption = (TextView) findViewById(R.id.home_titlebar_caption);
        titleBarButtonUpgrade = (Button) findViewById(R.id.btnUpgrade);

        // Only lite mode wires and badges the upgrade button; in other modes updateTitleBarAndTabs
        // hides it.
        if (isLite()) {
            titleBarButtonUpgrade.setOnClickListener(this);
            upgradeBadge = new BadgeView(TCHomeActivity.this, titleBarButtonUpgrade);
            upgradeBadge.setBadgePosition(1);
        }

        previousTests = new ArrayList<TCPinyinTest>();
        numRight = numWrong = 0;

        // updateContents fills tabsAndPages, which updateTitleBarAndTabs iterates, so these two
        // calls keep this order.
        updateContents();
        updateTitleBarAndTabs();
    }

    /**
     * 2nd phase
     */
    @Override
    protected void onStart() {
        super.onStart();

        // onStart also runs after every return from another activity, so the flag limits test
        // generation to the first pass.
        if (firstStart) {
            nextTest();
            firstStart = false;
        }

        try {
            // Watches all of Settings.System and its descendants; any change there refreshes the
            // slider.
            getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeContentObserver);
        } catch (final Exception e) {}
    }

    /**
     * 2nd phase
     */
    @Override
    protected void onStop() {
        super.onStop();

        try {
            getApplicationContext().getContentResolver().unregisterContentObserver(volumeContentObserver);
        } catch (final Exception e) {}
    }

    // Priv functions ----------------------------------------
    private final boolean isLite() {
        // True only when the user has not upgraded and the package name ends in "lite"; with the
        // application id in BuildConfig, the result depends only on upgradeSetting.
        return !upgradeSetting && getPackageName().endsWith("lite");
    }

    private void updateContents() {
        // Built in code and inserted as the second child of the parent layout.
        flipper = new TCViewFlipper(this);
        flipper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
        ((LinearLayout) findViewById(R.id.home_activity_view_flipper_parent)).addView(flipper, 1);

        // Tab #1 -----------------------------------------------------------
        testsLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.home_test_layout, null);

        // The container that nextTest empties and refills with each new test layout.
        testsParent = (LinearLayout) testsLayout.findViewById(R.id.tests_parent);

        hearAgainButton = (ImageButton)testsLayout.findViewById(R.id.btnHearAgain);
        hearAgainButton.setOnClickListener(this);

        reviewButton = (Button)testsLayout.findViewById(R.id.btnReview);
        reviewButton.setOnClickListener(this);

        // Tab #2 -----------------------------------------------------------
        guideLayout = new WebView(this);
        // Transparent, so the guide HTML is drawn over the activity's own background.
        guideLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        guideLayout.setBackgroundColor(Color.TRANSPARENT);
        loadGuide();

        // Tab #3 -------------------------------------------
        settingsLayout = (ScrollView) LayoutInflater.from(this).inflate(R.layout.home_settings_layout, null);

        {
            // Fallback text if package info can't be read; otherwise, with versionName "3.0" and
            // versionCode 30, the label reads "3.0 (30)".
            String versionString = "trainchinese";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionString = String.format("%s (%d)", pInfo.versionName, pInfo.versionCode);
            } catch (final Exception e) {
                ;
            }
            ((TextView) settingsLayout.findViewById(R.id.settings_text_version)).setText(versionString);
        }

        ((RadioGroup) settingsLayout.findViewById(R.id.settings_group_training_type)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // Any change re-reads both controls and saves both settings together.
                settingsChanged();
            }
        });

        ((CheckBox) settingsLayout.findViewById(R.id.settings_check_sketching)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Same path as the radio group, so the checkbox and the radio choice are always
                // saved as a pair.
                settingsChanged();
            }
        });

        // has some special handling given it's an OS setting - adjusts slider when relevant settings change
        updateVolumeBar();
        // The slider range is the music stream's range: progress values are stream volume steps,
        // not percentages.
        final SeekBar volumeBar = (SeekBar) settingsLayout.findViewById(R.id.settings_volume);
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only user drags change the volume; setProgress calls from updateVolumeBar report
                // fromUser false, so they don't write the volume back.
                if (fromUser) {
                    // FLAG_PLAY_SOUND plays a short sample at the new level while dragging.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
                }
            }
        });

        // -------------------------------------------------

        flipper.addView(testsLayout);
        // Child order fixes the page indexes as tests 0, guide 1 and settings 2; onClick relies on
        // index 0 being the tests page.
        flipper.addView(guideLayout);
        flipper.addView(settingsLayout);
        flipper.setDisplayedChild(0);

        // Tabs are registered only after the pages exist, because each entry maps to a page view.
        clearTabs();
        setupTab(R.id.tabTest, testsLayout);
        setupTab(R.id.tabGuide, guideLayout);
        setupTab(R.id.tabSettings, settingsLayout);
        // "More" is wired alone and kept out of tabsAndPages, so it never selects a page.
        findViewById(R.id.tabMore).setOnClickListener(this);

        // Runs after the listeners are attached, so setting the controls here also saves the
        // settings again.
        applySettings();
    }

    private void updateVolumeBar() {
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Either lookup can come back empty, for example before settingsLayout exists; the method
        // then does nothing.
        if (null == audioManager) return;

        final SeekBar volumeBar = (SeekBar) settingsLayout.findViewById(R.id.settings_volume);
        if (null == volumeBar) return;

        final int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                volumeBar.setProgress(currVolume);
                // The maximum is raised to the current volume if the reported current value is
                // higher than the stream maximum.
                volumeBar.setMax((currVolume > maxVolume) ? currVolume : maxVolume);
            }
        });
    }

    // tab helpers

    private void clearTabs() {
        // Drops any earlier mapping, so calling updateContents again starts from an empty tab map.
        if (null != tabsAndPages) {
            tabsAndPages.clear();
            tabsAndPages = null;
        }
        tabsAndPages = new HashMap<Integer, View>();
    }

    /**
     * Each tab must be a ToggleButton; updateTitleBarAndTabs casts it to set its checked state.
     */
    private void setupTab(int tabID, View correspondingView) {
        final ToggleButton tab = (ToggleButton) findViewById(tabID);
        tab.setOnClickListener(this);
        tabsAndPages.put(tabID, correspondingView);
    }

    private void updateTitleBarAndTabs() {
        // The page on show decides which tab is checked and what the caption says.
        View selected = flipper.getChildAt(flipper.getDisplayedChild());

        titleBarButtonUpgrade.setVisibility(isLite() ? View.VISIBLE : View.GONE);

        for (final int tabID : tabsAndPages.keySet()) {
            final ToggleButton t = (ToggleButton) findViewById(tabID);
            if (tabsAndPages.get(tabID) == selected) {
                // Lite mode always shows "lite"; otherwise the tab label is lowercased with the
                // English locale, so the result does not change with the device locale.
                caption.setText(isLite() ? "lite" : t.getText().toString().toLowerCase(Locale.ENGLISH));
                t.setChecked(true);
            } else {
                t.setChecked(false);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();

        // Tab ids are checked first; all other clicks go through the switch.
        if (tabsAndPages.containsKey(id)) {
            final View newView = tabsAndPages.get(id);

            final int newIndex = flipper.indexOfChild(newView);
            if (flipper.getDisplayedChild() != newIndex) {
                flipper.setDisplayedChild(newIndex);
                // Coming back to the tests page calls listen() on the current layout, the same
                // call the hear-again button makes.
                if (0 == newIndex && null != testLayout) {
                    testLayout.listen();
                }
            }

            updateTitleBarAndTabs();

        } else {
            switch(id) {
                case R.id.tabMore:
                    ((ToggleButton)view).setChecked(false);
                    openAppGallery();
                    break;

                case R.id.btnHearAgain:
                    if (null != testLayout) {
                        testLayout.listen();
                    }
                    break;

                case R.id.btnReview: {
                    Intent intent = new Intent(TCHomeActivity.this, TCReviewActivity.class);
                    // Passes every answered test of this session, newest first.
                    intent.putParcelableArrayListExtra(TCReviewActivity.EXTRA_PINYIN_TESTS_ARRAYLIST, previousTests);
                    startActivityForResult(intent, REQUEST_FOR_REVIEW);
                    break;
                }

                case R.id.btnUpgrade:
                    mFirebaseAnalytics.logEvent("tapped_upgrade", null);
                    openUpgrade();
                    break;
            }
        }
    }

    // Tab more ----------------------------------------

    @JavascriptInterface
    public void openStore(final String appID) {
        // JavaScript interface methods are called on a WebView thread, not the main thread, so the
        // work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                TCAppGalleryActivity.openStore(TCHomeActivity.this, appID, VARIANT);
            }
        });
    }

    @JavascriptInterface
    public void openAppGallery() {
        // Also called directly from onClick for the more tab; runOnUiThread then runs the Runnable
        // at once on the main thread.
        runOnUiThread(new Runnable() {
            public void run() {
                TCAppGalleryActivity.openGallery(TCHomeActivity.this, VARIANT);
            }
        });
    }

    // Priv functions ----------------------------------------

    public void openUpgrade() {
        // The expiry date is registered whether or not the upgrade succeeded; upgrade() runs only
        // on success.
        TCAppGalleryActivity.openUpgrade(this, "com.quanetia.pinyintrainer", VARIANT, getString(R.string.upgrade_message), null, 1, new TCAppGalleryActivity.SubscriberUpgradeListener() {
            @Override
            public void onSubUpgraded(final int subUpgradeType, final boolean success, final String username, final String password, final Date expire) {
                mFirebaseAnalytics.logEvent("subscription_upgrade", null);
                TCAppGalleryActivity.registerUpgradeExpiration(TCHomeActivity.this, expire);
                if (success) upgrade();
            }
        });
    }


    // Tab test ----------------------------------------

    /**
     * Reduces the remaining number of usages for the current day for the "lite" build (if the
     * decrement flag is passed). Resets the number to the max daily limit if the stored day is
     * not the current day. Otherwise just returns the currently stored number.
     */
    private int remainingUsagesTodayDecrementingNow(final boolean decrement) {
        // Full mode always returns 1, which is never 0, so callers never block a test.
        if (!isLite()) return 1;

        // Day number used to tell whether the stored count belongs to today.
        final int currentDay = TCAppGalleryActivity.getDaysSinceJan2010(new Date());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int lastDay = prefs.getInt(PREF_KEY_USAGES_DAYS, 0);
        // A new day resets the count: with lastDay 5000 and today 5001 the count starts at 25,
        // whatever was stored.
        int remainingUsages = (lastDay == currentDay) ? prefs.getInt(PREF_KEY_USAGES_COUNT, 25) : 25;
        // Clamped at 0, so repeated calls at the limit keep returning 0.
        if (decrement) remainingUsages = Math.max(remainingUsages - 1, 0);

        // Written back even when not decrementing, stamping today's day number with the count.
        prefs.edit().putInt(PREF_KEY_USAGES_DAYS, currentDay).putInt(PREF_KEY_USAGES_COUNT, remainingUsages).commit();

        return remainingUsages;
    }

    private void nextTest() {
        int maxWords = 1;
        int minWords = 1;

        // Each call, including the first test at start-up, uses up one usage: the first call of a
        // day returns 24, and the 25th returns 0.
        int remainingUsagesToday = remainingUsagesTodayDecrementingNow(true);

        // The badge shows the count left after this test.
        if (isLite() && upgradeBadge != null) {
            upgradeBadge.setText("" + remainingUsagesToday);
            upgradeBadge.show();
        }

        // At zero no test is built: the upgrade flow opens and the last test layout stays in
        // place.
        if (remainingUsagesToday == 0) {
            mFirebaseAnalytics.logEvent("reached_lite_limit", null);
            openUpgrade();
            return;
        }

        //-----------------------

        ((TextView) findViewById(R.id.review_score_right)).setText("" + numRight);
        ((TextView) findViewById(R.id.review_score_wrong)).setText("" + numWrong);

        int type;

        try {
            // Unknown stored values fall back to single tones, as in trainingTypeSettingToRadioID.
            switch (trainingTypeSetting) {
                case TRAINING_TYPE_SETTING_SINGLE_TONES:
                default:
                    type = TCPinyinTest.ALTERNATIVE_TONES;
                    break;
                case TRAINING_TYPE_SETTING_DOUBLE_TONES:
                    // Only double tones raise minWords, to 2; every other type keeps 1.
                    minWords = maxWords = 2;
                    type = TCPinyinTest.ALTERNATIVE_TONES;
                    break;
                case TRAINING_TYPE_SETTING_INITIALS:
                    // Initials tests allow one or two words; minWords stays 1.
                    maxWords = 2;
                    type = TCPinyinTest.ALTERNATIVE_INITIALS;
                    break;
                case TRAINING_TYPE_SETTING_RANDOM:
                    maxWords = 2;
                    // (int)(Math.random() * 2) is 0 or 1, so tones and initials each come up about
                    // half the time.
                    type = ((int) (Math.random() * 2)) == 0 ? TCPinyinTest.ALTERNATIVE_TONES : TCPinyinTest.ALTERNATIVE_INITIALS;
                    break;
            }

            mFirebaseAnalytics.logEvent("quizzed", null);

            // sketched input is only used for tone tests
            if (sketchSetting && type == TCPinyinTest.ALTERNATIVE_TONES) {
                // The sketching layout is given no substitution map, so null is passed here.
                TCPinyinTest test = TCPinyinStore.getShared(this).generateTest(minWords,
                        maxWords,
                        type,
                        null,
                        TRAINING_MIN_ALTERNATIVES,
                        TRAINING_MAX_ALTERNATIVES);

                testLayout = new TCToneDrawingPinyinTestLayout(this, test, this);

            }
            // default to word button chooser pinyin test layout
            else {
                // The same map is passed to generateTest and then to the button layout, so both
                // see the same substitutions.
                HashMap<String, List<String>> subbedPinyins = new HashMap<String, List<String>>();

                TCPinyinTest test = TCPinyinStore.getShared(this).generateTest(minWords,
                        maxWords,
                        type,
                        subbedPinyins,
                        TRAINING_MIN_ALTERNATIVES,
                        TRAINING_MAX_ALTERNATIVES);

                testLayout = new TCWordButtonPinyinTestLayout(this, test, subbedPinyins, this);
            }

            // The new layout replaces whatever test was shown before.
            testLayout.listen();
            testsParent.removeAllViews();
            testsParent.addView(testLayout);

            // Shows the tip for this test type only if it has not been shown before.
            showTestTipDialog(type, false);

        } catch (TCPinyinStore.TCPinyinStoreException e) {
            // On a store failure nothing changes on screen, and the usage counted above stays
            // used.
            e.printStackTrace();
        }
    }

    // WebView - Guide ----------------------------------------

    public void loadGuide() {
        // Guards calls made before updateContents has created the WebView.
        if (null == guideLayout) return;

        guideLayout.getSettings().setJavaScriptEnabled(true);
        // The guide's scripts reach this activity's @JavascriptInterface methods through the name
        // "__HOME".
        guideLayout.addJavascriptInterface(this, "__HOME");
        guideLayout.loadUrl(String.format(ASSETS_PATH_TO_GUIDE_FILE_FORMAT, getString(R.string.language_code)));
    }

    @JavascriptInterface
    public void guideSoundForPinyin(final String pinyin) {
        runOnUiThread(new Runnable() { public void run() {
            // Built inside the Runnable, so the pinyin-to-sound lookup also runs on the UI thread.
            final String audioFilePath = ASSETS_PATH_TO_GUIDE_SOUNDS + TCPinyinStore.soundFromPinyin(pinyin) + AUDIO_EXTENSION;
            try {
                TCMediaUtils.playAudioFromAssetFileDescriptor(getAssets().openFd(audioFilePath));
            } catch (Exception e) {
                // A missing or unplayable sound is only logged; the guide page gets no error.
                Log.e(LOG_TAG, "<< AUDIO (" + audioFilePath + ") FAILED: " + e + ">>");
                e.printStackTrace();
            }}
        });
    }

    @JavascriptInterface
    public String guideSortedInitials() {
        // Returns the initials from TCStringUtils as a JSON array string for the guide page.
        return new JSONArray(Arrays.asList(TCStringUtils.INITIALS_PLUS_SOFT)).toString();
    }

    @JavascriptInterface
    public String guideSortedPinyins() throws JSONException {
        JSONObject json = new JSONObject();

        // Each initial maps to the list of pinyins that start with it.
        final HashMap<String, List<String>> allSubbedPinyins = TCPinyinStore.getShared(this).getPinyinsByInitial();

        for (final String i : allSubbedPinyins.keySet()) {
            final JSONArray a = new JSONArray();
            for (final String s : allSubbedPinyins.get(i)) {
                a.put(s);
            }
            json.put(i, a);
        }

        // The JSON object is wrapped in parentheses, so a map of "b" to ["ba","bo"] is returned as
        // ({"b":["ba","bo"]}).
        return "(" + json.toString() + ")";
    }

    // TCAbstractPinyinTestLayoutListener methods ---------------------------------------

    @Override
    public void onPinyinTestLayoutSubmittedRightAnswer(final TCAbstractPinyinTestLayout layout) {
        // Counters change before nextTest, which writes them to the score views.
        numRight++;
        // A right answer is filed with no answer text, a wrong one with the answer given.
        previousTests.add(0, layout.getPinyinTest().setResult(TCPinyinTest.RESULT_PASSED, null));
        nextTest();
    }

    @Override
    public void onPinyinTestLayoutSubmittedWrongAnswer(final TCAbstractPinyinTestLayout layout, final String answer) {
        // The wrong answer text is stored with the test, so the review screen receives it.
        numWrong++;
        previousTests.add(0, layout.getPinyinTest().setResult(TCPinyinTest.RESULT_FAILED, answer));
        nextTest();
    }

    // Priv functions ----------------------------------------

    private void loadSettings() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // RANDOM is the default when no training type is stored.
        trainingTypeSetting = prefs.getInt(PREF_KEY_TRAINING_TYPE, TRAINING_TYPE_SETTING_RANDOM);

        sketchSetting = prefs.getBoolean(PREF_KEY_SKETCHING, false);

            // An expired registration clears the stored upgrade flag and tells the user; otherwise
            // the stored flag decides.
            if (TCAppGalleryActivity.hasRegisteredUpgradeExpired(this, true)) {
                alert(0, getString(R.string.app_name), getString(R.string.upgrade_expired)).show();
                prefs.edit().putBoolean(PREF_KEY_UPGRADED, false).commit();
                upgradeSetting = false;
            } else {
                upgradeSetting = prefs.getBoolean(PREF_KEY_UPGRADED, false);
            }
    }

    /**
     * The listeners are attached before this runs, so checking the controls here can fire
     * settingsChanged and write the settings back. The radio is looked up first, since checking
     * the box reads the still unchecked group as single tones.
     */
    private void applySettings() {
        final int radioID = trainingTypeSettingToRadioID(trainingTypeSetting);
        ((CompoundButton) settingsLayout.findViewById(R.id.settings_check_sketching)).setChecked(sketchSetting);
        ((RadioButton) settingsLayout.findViewById(radioID)).setChecked(true);
    }

    /**
     * All three settings are written together, so every change also rewrites the upgrade flag from
     * memory.
     */
    private void saveSettings() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        editor.putInt(PREF_KEY_TRAINING_TYPE, trainingTypeSetting);
        editor.putBoolean(PREF_KEY_SKETCHING, sketchSetting);
        editor.putBoolean(PREF_KEY_UPGRADED, upgradeSetting);

        editor.commit();
    }

    // Event handling ----------------------------------------

    private void settingsChanged() {
        // An empty selection (-1) maps to single tones through the default case.
        final RadioGroup group = (RadioGroup) settingsLayout.findViewById(R.id.settings_group_training_type);

        trainingTypeSetting = radioIDToTrainingTypeSetting(group.getCheckedRadioButtonId());
        sketchSetting = ((CheckBox) settingsLayout.findViewById(R.id.settings_check_sketching)).isChecked();

        saveSettings();
    }

    private void showTestTipDialog(final int pinyinType, boolean showEvenIfShownBefore) {
        final int titleID,
                tipID;

        switch (pinyinType) {
            case TCPinyinTest.ALTERNATIVE_TONES: {
                // Tone tips have a sketching variant chosen by the current setting.
                boolean hasSketchingTip = sketchSetting;
                titleID = (hasSketchingTip) ? R.string.test_title_tones_sketched : R.string.test_title_tones;
                tipID = (hasSketchingTip) ? R.string.test_tip_tones_sketched : R.string.test_tip_tones;
                }
                break;

            case TCPinyinTest.ALTERNATIVE_INITIALS: {
                titleID = R.string.test_title_initials;
                tipID = R.string.test_tip_initials;
                }
                break;

            // Other types show no tip.
            default:
                return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Once a tip's flag is stored it is not shown again unless showEvenIfShownBefore is true;
        // nextTest passes false.
        if (!prefs.getBoolean(PREF_KEY_TIP_SHOWN + tipID, false) || showEvenIfShownBefore) {
            alert(R.drawable.btn_test, getString(titleID), getString(tipID), null).show();
            prefs.edit().putBoolean(PREF_KEY_TIP_SHOWN + tipID, true).commit();
        }
    }

    // Misc ----------------------------------------

    public AlertDialog alert(int smallIconID, String title, CharSequence message) {
        // Shortcut with no dismiss listener.
        return alert(smallIconID, title, message, null);
    }

    public AlertDialog alert(int smallIconID, String title, CharSequence message, DialogInterface.OnDismissListener listener) {
        // Not cancelable, so only the close button dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setIcon(smallIconID).
                setMessage(message).setCancelable(false).
                setNeutralButton(getString(R.string.common_close), null);

        final AlertDialog d = builder.create();
        if (null != listener) d.setOnDismissListener(listener);

        return d;
    }

    /**
     * Read errors are only printed, and the store keeps whatever it held before.
     */
    private void readIndex()  {
        try {
            TCPinyinStore.getShared(this).readPinyinIndex(ASSETS_PATH_TO_PINYIN_SOUNDS_INDEX);
        } catch (final NullPointerException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is set and saved before the index is re-read and the next test is built, so isLite
     * is already false and that test does not use up a lite usage.
     */
    private void upgrade() {
        upgradeSetting = true;
        saveSettings();
        // The badge exists only if this instance started in lite mode.
        if (upgradeBadge != null)
            upgradeBadge.hide();
        readIndex();  // re-read the pinyin index
        updateTitleBarAndTabs();
        nextTest();
    }

    // Misc ----------------------------------------

    private int radioIDToTrainingTypeSetting(int radioID) {
        // Any id not listed, including -1 for no selection, maps to single tones.
        switch (radioID) {
            default:
            case R.id.settings_radio_single_tones:
                return TRAINING_TYPE_SETTING_SINGLE_TONES;

            case R.id.settings_radio_double_tones:
                return TRAINING_TYPE_SETTING_DOUBLE_TONES;

            case R.id.settings_radio_initials:
                return TRAINING_TYPE_SETTING_INITIALS;

            case R.id.settings_radio_random:
                return TRAINING_TYPE_SETTING_RANDOM;
        }
    }

    /**
     * Inverse of radioIDToTrainingTypeSetting; unknown settings select the single tones radio.
     */
    private int trainingTypeSettingToRadioID(int setting) {
        switch (setting) {
            case TRAINING_TYPE_SETTING_DOUBLE_TONES:
                return R.id.settings_radio_double_tones;

            case TRAINING_TYPE_SETTING_INITIALS:
                return R.id.settings_radio_initials;

            case TRAINING_TYPE_SETTING_RANDOM:
                return R.id.settings_radio_random;

            case TRAINING_TYPE_SETTING_SINGLE_TONES:
            default:
                return R.id.settings_radio_single_tones;
        }
    }

    // VolumeContentObserver ----------------------------------------

    @SuppressWarnings("deprecation")
    class VolumeContentObserver extends ContentObserver {
        /**
         * The context argument is not used; only the handler reaches ContentObserver.
         */
        public VolumeContentObserver(final Context c, final Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returns false, so this observer is not told about changes it made itself.
            return false;
        }

        @Override
        public void onChange(final boolean selfChange) {
            // A change to any system setting refreshes the slider, not only volume changes.
            updateVolumeBar();
        }
    }
}
