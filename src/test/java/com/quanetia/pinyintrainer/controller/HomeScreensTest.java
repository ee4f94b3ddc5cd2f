/*
 * Drives the home screen's secondary features: the review activity, the guide web page and the
 * bridge methods it calls, the settings page, tab switching, the upgrade dialog and an upgrade
 * that has expired. Each test starts the app with TakingTestsTest.start and uses its answer helper
 * to produce graded tests. A second start in the same test sees the preferences the first one
 * saved, and the settings check relies on this.
 */
package com.quanetia.pinyintrainer.controller;

import static com.quanetia.pinyintrainer.AppTestSupport.get;
import static com.quanetia.pinyintrainer.AppTestSupport.idle;
import static com.quanetia.pinyintrainer.AppTestSupport.lastPlayed;
import static com.quanetia.pinyintrainer.controller.TakingTestsTest.answer;
import static com.quanetia.pinyintrainer.controller.TakingTestsTest.start;
import static com.quanetia.pinyintrainer.controller.TakingTestsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.quanetia.pinyintrainer.R;
import com.quanetia.pinyintrainer.model.TCPinyinStore;
import com.quanetia.pinyintrainer.model.TCPinyinTest;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The review, the tabs and their pages (guide, settings), the upgrade dialog and the upgrade's expiry. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @Test
    public void reviewListsAnswersNewestFirstReplaysEmailsAndCloses() throws Exception {
        TCHomeActivity home = start();
        // Each test is read before it is answered, because answer leaves the next test on screen.
        TCPinyinTest first = home.testLayout.getPinyinTest();
        answer(home, true);
        TCPinyinTest second = home.testLayout.getPinyinTest();
        answer(home, false);
        // The review is started for a result, and the activity is built from that same intent, so
        // it receives the tests the home screen passed to it.
        home.findViewById(R.id.btnReview).performClick();
        TCReviewActivity review = Robolectric.buildActivity(TCReviewActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();

        ViewGroup list = review.findViewById(R.id.review_activity_layout);
        // The two answered tests appear newest first, so the wrong answer is at index 0.
        assertEquals(2, list.getChildCount());
        ToggleButton wrong = (ToggleButton) list.getChildAt(0);
        ToggleButton right = (ToggleButton) list.getChildAt(1);
        // A wrong entry adds a ✘ note after its words, while a right entry shows only the words.
        assertTrue(wrong.getText().toString().startsWith(String.join(" ", second.getPinyinWords()) + " (✘ "));
        assertEquals(String.join(" ", first.getPinyinWords()), right.getText().toString());
        // Each entry's left compound drawable marks its result.
        assertEquals(R.drawable.badge_wrong, shadowOf(wrong.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(R.drawable.badge_right, shadowOf(right.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(View.GONE, review.findViewById(R.id.review_empty_label).getVisibility());

        // Clicking an entry replays that test's sound, and the toggle ends up unchecked
        // afterwards.
        right.performClick();
        assertTrue(lastPlayed(review, first.getSound()));
        assertFalse(right.isChecked());

        review.findViewById(R.id.button_email_review).performClick();
        Intent chooser = shadowOf(review).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the email intent, and the review summary is the inner intent's text,
        // kept as a Spanned because it contains links.
        Spanned summary = (Spanned) ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertEquals(3, summary.getSpans(0, summary.length(), URLSpan.class).length);
        assertTrue(summary.toString().contains(String.join(" ", second.getPinyinWords()) + " — wrong"));
        assertTrue(summary.toString().contains(String.join(" ", first.getPinyinWords()) + " — right"));

        // Once activity checking is on, Robolectric refuses to start an activity that nothing
        // resolves, so the second email attempt fails and a toast reports it.
        shadowOf(review.getApplication()).checkActivities(true);
        review.findViewById(R.id.button_email_review).performClick();
        assertEquals(review.getString(R.string.email_failed), ShadowToast.getTextOfLatestToast());

        review.findViewById(R.id.button_close_review).performClick();
        assertTrue(review.isFinishing());

        // Builds a review directly from an empty list to check the empty-state label.
        TCReviewActivity empty = Robolectric.buildActivity(TCReviewActivity.class, new Intent(home, TCReviewActivity.class)
                .putParcelableArrayListExtra(TCReviewActivity.EXTRA_PINYIN_TESTS_ARRAYLIST, new ArrayList<TCPinyinTest>())).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.review_empty_label).getVisibility());
    }

    @Test
    public void guideTabLoadsThePageWhoseBridgeAnswersFromTheIndex() throws Exception {
        TCHomeActivity home = start();
        home.findViewById(R.id.tabGuide).performClick();
        // The flipper's current view after the tab click is the guide WebView.
        WebView guide = (WebView) ((ViewFlipper) get(home, "flipper")).getCurrentView();
        assertEquals("file:///android_asset/html/PinyinGuide_en.htm", shadowOf(guide).getLastLoadedUrl());
        // The home activity is registered as the page's __HOME JavaScript object.
        assertSame(home, shadowOf(guide).getJavascriptInterface("__HOME"));

        // Checks that every bridge method the page calls appears in its source, so renaming a
        // method on the activity without changing the page fails here.
        try (InputStream page = home.getAssets().open("html/PinyinGuide_en.htm")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            for (String call : new String[] {"guideSortedInitials()", "guideSortedPinyins()", "guideSoundForPinyin(", "openStore(", "openAppGallery()"})
                assertTrue(call, html.contains("__HOME." + call));
        }

        JSONArray initials = new JSONArray(home.guideSortedInitials());
        assertEquals("(soft)", initials.getString(0));
        // The pinyin map is returned as a JSON object wrapped in parentheses. The check strips
        // those two characters and compares the rest to the store's own map written as JSON.
        String pinyins = home.guideSortedPinyins();
        assertTrue(pinyins.startsWith("(") && pinyins.endsWith(")"));
        HashMap<String, List<String>> byInitial = TCPinyinStore.getShared(home).getPinyinsByInitial();
        assertFalse(byInitial.isEmpty());
        assertEquals(new JSONObject(byInitial).toString(), pinyins.substring(1, pinyins.length() - 1));

        // Example: the tone-marked "mǎ" is played from the asset pinyin/ma3.mp3.
        home.guideSoundForPinyin("mǎ");
        assertTrue(lastPlayed(home, "pinyin/ma3.mp3"));
        home.openStore(TCAppGalleryActivity.APP_PINYIN_TRAINER);
        assertEquals("https://play.google.com/store/apps/details?id=com.quanetia.pinyintrainer", shadowOf(home).getNextStartedActivity().getDataString());
        home.openAppGallery();
        assertEquals(TCAppGalleryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsAreSavedShowTheVersionAndFollowTheVolume() throws Exception {
        TCHomeActivity home = start();
        home.findViewById(R.id.settings_radio_double_tones).performClick();
        home.findViewById(R.id.settings_check_sketching).performClick();
        // The version name and version code are shown as "3.0 (30)".
        assertEquals("3.0 (30)", ((TextView) home.findViewById(R.id.settings_text_version)).getText().toString());

        SeekBar volume = home.findViewById(R.id.settings_volume);
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener directly, as a user drag to progress 3 would, and the music stream's
        // volume follows.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // For the other direction, the music volume is set to 6 and the change is announced on
        // that setting's URI. The seek bar picks up 6 from that notification.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        home.getApplicationContext().getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        assertEquals(6, volume.getProgress());

        // The new start reads the saved choices back into the same controls.
        TCHomeActivity again = start();
        assertTrue(((CompoundButton) again.findViewById(R.id.settings_radio_double_tones)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.settings_check_sketching)).isChecked());
    }

    @Test
    public void eachTabShowsItsPageAndIsTheOnlyOneChecked() throws Exception {
        TCHomeActivity home = start();
        ViewFlipper flipper = (ViewFlipper) get(home, "flipper");
        // Tabs are clicked in reverse of their bar order, so every page switch is checked,
        // including the switch back to the test page.
        int[] tabs = {R.id.tabSettings, R.id.tabGuide, R.id.tabTest};
        String[] pages = {"settingsLayout", "guideLayout", "testsLayout"};
        for (int t = 0; t < tabs.length; t++) {
            home.findViewById(tabs[t]).performClick();
            assertSame(get(home, pages[t]), flipper.getCurrentView());
            for (int other : new int[] {R.id.tabTest, R.id.tabGuide, R.id.tabSettings, R.id.tabMore})
                assertEquals(other == tabs[t], ((ToggleButton) home.findViewById(other)).isChecked());
            assertEquals("lite", ((TextView) home.findViewById(R.id.home_titlebar_caption)).getText().toString());
        }
    }

    @Test
    public void upgradeDialogShowsTheStoreAndLeadsToStoreAndAccount() throws Exception {
        TCHomeActivity home = start();
        home.findViewById(R.id.btnUpgrade).performClick();
        // Idling runs the posted work that shows the dialog.
        idle();
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.app_gallery_upgrade_title), title(upgrade));
        // The blurb names the lite daily allowance of 25 tests.
        assertTrue(((TextView) upgrade.findViewById(R.id.text_upgrade_blurb)).getText().toString().contains("25 tests"));
        assertEquals(R.drawable.google_play, shadowOf(((ImageView) upgrade.findViewById(R.id.image_upgrade_store)).getDrawable()).getCreatedFromResId());
        // The store button dismisses the dialog and opens the app's store page.
        upgrade.findViewById(R.id.button_upgrade_store).performClick();
        assertFalse(upgrade.isShowing());
        assertEquals("https://play.google.com/store/apps/details?id=com.quanetia.pinyintrainer", shadowOf(home).getNextStartedActivity().getDataString());

        home.findViewById(R.id.btnUpgrade).performClick();
        idle();
        // The subscription button opens a further dialog with a username field.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_upgrade_sub).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.editUsername) != null);
    }

    @Test
    public void anExpiredUpgradeAlertsAtStartAndIsCleared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers an expiration one day (86400000 ms) in the past before the app starts.
        TCAppGalleryActivity.registerUpgradeExpiration(context, new Date(System.currentTimeMillis() - 86400000L));
        TCHomeActivity home = start();
        int expiredAlerts = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && home.getString(R.string.upgrade_expired).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) expiredAlerts++;
        assertEquals(1, expiredAlerts);
        // The start clears the expiration, so a later check no longer reports it.
        assertFalse(TCAppGalleryActivity.hasRegisteredUpgradeExpired(home, false));
        // The read defaults to true, so passing proves the start stored false under this key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("mysterious-setting", true));
        assertEquals("lite", ((TextView) home.findViewById(R.id.home_titlebar_caption)).getText().toString());
    }
}
