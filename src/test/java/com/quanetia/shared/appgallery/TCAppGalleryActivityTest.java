/*
 * Robolectric tests of the shared app gallery and account upgrade inside the lite app. They cover
 * paging through the gallery's five apps and opening store and social pages, the dialog built by
 * openNotification, and the unseen-app count that drops to zero once the gallery opens. A final
 * test sends an upgrade to the local LicenceServer, which refuses every account. The paging test
 * drives the ViewPager's scroll frame by frame through click and reads the visible page through
 * shown.
 */
package com.quanetia.shared.appgallery;

import static com.quanetia.pinyintrainer.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.quanetia.pinyintrainer.AppTestSupport;
import com.quanetia.trainchinese.appgallery.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import langapp.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The account upgrade, the app gallery, its notification dialog and its count of unseen apps. */
@RunWith(RobolectricTestRunner.class)
public class TCAppGalleryActivityTest {

    @Test
    public void galleryPagesThroughTheOtherAppsAndOpensTheirPages() throws Exception {
        Activity home = AppTestSupport.launch().get();
        home.findViewById(R.id.tabMore).performClick();
        // The tab only starts the gallery; its toggle must not stay checked afterwards.
        assertFalse(((ToggleButton) home.findViewById(R.id.tabMore)).isChecked());
        // The gallery is built from the intent the home screen started, so it receives whatever
        // extras that intent carries.
        TCAppGalleryActivity gallery = Robolectric.buildActivity(TCAppGalleryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        ViewPager pager = gallery.findViewById(R.id.app_gallery_pager);
        View previous = gallery.findViewById(R.id.app_gallery_previous);
        View next = gallery.findViewById(R.id.app_gallery_next);
        int[][] apps = {
            {R.string.app_gallery_trainchinese, R.drawable.app_gallery_trainchinese, R.drawable.app_gallery_trainchinese_icon},
            {R.string.app_gallery_writer, R.drawable.app_gallery_writer, R.drawable.app_gallery_writer_icon},
            {R.string.app_gallery_quiz, R.drawable.app_gallery_quiz, R.drawable.app_gallery_quiz_icon},
            {R.string.app_gallery_listener, R.drawable.app_gallery_listener, R.drawable.app_gallery_listener_icon},
            {R.string.app_gallery_numbers, R.drawable.app_gallery_numbers, R.drawable.app_gallery_numbers_icon},
        };
        assertEquals(apps.length, pager.getAdapter().getCount());
        for (int page = 0; page < apps.length; page++) {
            // The first page is shown without a click, and each later page is reached by one click
            // on next.
            if (page > 0) click(next, pager);
            assertEquals(apps[page][1], shown(pager));
            assertEquals(gallery.getString(apps[page][0]), ((TextView) gallery.findViewById(R.id.app_gallery_description_text)).getText().toString());
            assertEquals(apps[page][2], shadowOf(((ImageView) gallery.findViewById(R.id.app_gallery_description_icon)).getDrawable()).getCreatedFromResId());
            assertEquals(page > 0, previous.isEnabled());
            // Previous is disabled only on the first page and next only on the last, matching the
            // loop index against the five rows of apps.
            assertEquals(page < apps.length - 1, next.isEnabled());
        }
        // Clicking next on the last page must leave that page in place.
        click(next, pager);
        assertEquals(apps[apps.length - 1][1], shown(pager));

        gallery.findViewById(R.id.app_gallery_install).performClick();
        // The pager now rests on the last app, and installing opens the store listing for that
        // app's package id.
        assertEquals("https://play.google.com/store/apps/details?id=" + TCAppGalleryActivity.APP_NUMBER_TRAINER_LITE,
                shadowOf(gallery).getNextStartedActivity().getDataString());
        // Each social button must fire a view intent whose link ends in the same account path.
        for (int social : new int[] {R.id.app_gallery_twitter, R.id.app_gallery_facebook, R.id.app_gallery_vk}) {
            gallery.findViewById(social).performClick();
            Intent page = shadowOf(gallery).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertTrue(page.getDataString().endsWith("/langapp"));
        }
        // Going back one page from the end shows the fourth app and enables next again.
        click(previous, pager);
        assertEquals(apps[apps.length - 2][1], shown(pager));
        assertTrue(next.isEnabled());
    }

    /** The picture of the page that lies at the pager's scroll position, or 0 where none does. */
    private static int shown(ViewPager pager) {
        // A width of zero would mean no layout has happened, with every page at left 0 and scroll
        // 0, so the first child would always match.
        assertTrue(pager.getWidth() > 0);
        for (int c = 0; c < pager.getChildCount(); c++) {
            ImageView page = (ImageView) pager.getChildAt(c);
            // Pages sit side by side at multiples of the pager's width, so after scrolling to two
            // widths the page whose left edge equals 2 × width is the one on screen.
            if (page.getLeft() == pager.getScrollX()) return shadowOf(page.getDrawable()).getCreatedFromResId();
        }
        return 0;
    }

    /** Clicks and lets the pager's scroll run its course, calling computeScroll at each frame as a device's drawing does. */
    private static void click(View button, ViewPager pager) {
        button.performClick();
        // Forty frames of 16 ms give 640 ms of looper time, and each computeScroll call moves the
        // pager one step along its running scroll.
        for (int frame = 0; frame < 40; frame++) {
            AppTestSupport.idleFor(16);
            pager.computeScroll();
        }
    }

    @Test
    public void notificationShowsImageMessageAndHandsTheTappedButtonsUrlOn() throws Exception {
        // A bare Activity is enough to host the dialog, and the test leaves the app's own screens
        // out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 4×4 PNG gives the dialog real image bytes to decode, which the check on the image
        // view's visibility relies on.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A LinkedHashMap keeps insertion order, which is the button order asserted below; Later
        // is given an empty link.
        LinkedHashMap<String, String> buttons = new LinkedHashMap<>();
        buttons.put("Read more", "https://www.langapp.example/news");
        buttons.put("Later", "");
        List<Uri> handled = new ArrayList<>();

        TCAppGalleryActivity.openNotification(activity, "New lessons", png.toByteArray(), buttons, handled::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New lessons", ((TextView) dialog.findViewById(R.id.notificationDialogMessage)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.notificationDialogImage).getVisibility());
        ViewGroup row = dialog.findViewById(R.id.notificationDialogButtons);
        List<String> titles = new ArrayList<>();
        for (int b = 0; b < row.getChildCount(); b++) titles.add(((Button) row.getChildAt(b)).getText().toString());
        // A Close button follows the buttons passed in.
        assertEquals(Arrays.asList("Read more", "Later", "Close"), titles);
        row.getChildAt(0).performClick();
        // Tapping the first button parses its link into a Uri, hands it to the callback once and
        // dismisses the dialog.
        assertEquals(Arrays.asList(Uri.parse("https://www.langapp.example/news")), handled);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unseenAppsAreCountedUntilTheGalleryIsOpened() throws Exception {
        Activity home = AppTestSupport.launch().get();
        // Before the gallery has opened, all five of its apps count as unseen for the lite Google
        // Play variant.
        assertEquals(5, TCAppGalleryActivity.getPackageUnseenCount(home, TCAppGalleryActivity.VARIANT_LITE_GOOGLE_PLAY));
        home.findViewById(R.id.tabMore).performClick();
        assertEquals(0, TCAppGalleryActivity.getPackageUnseenCount(home, TCAppGalleryActivity.VARIANT_LITE_GOOGLE_PLAY));
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text "null" rather than throwing, so the
        // comparison fails with a readable value.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void accountUpgradeAsksTheLicenceServerWhichRefusesAndOffersTheDialogAgain() throws Exception {
        LicenceServer server = new LicenceServer(80, 443, System.getProperty("licence.keystore"), System.getProperty("licence.storepass"));
        try {
            Activity home = AppTestSupport.launch().get();
            home.findViewById(R.id.btnUpgrade).performClick();
            // Each idle runs the main looper's queued work, so the dialog opened by the previous
            // click exists before it is looked up.
            idle();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_upgrade_sub).performClick();
            idle();
            Dialog account = ShadowDialog.getLatestDialog();
            account.findViewById(R.id.btnSubmit).performClick();
            // Submitting with empty fields shows the empty-input alert before any request is made.
            assertEquals(home.getString(R.string.app_gallery_verify_failed_empty), message(ShadowAlertDialog.getLatestAlertDialog()));

            ((EditText) account.findViewById(R.id.editUsername)).setText("learner@example.com");
            ((EditText) account.findViewById(R.id.editPassword)).setText("secret");
            account.findViewById(R.id.btnSubmit).performClick();
            // With both fields filled, the account dialog closes and a progress dialog takes its
            // place while the request runs.
            assertFalse(account.isShowing());
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            idle();
            // The answer arrives off the main thread, so this polls for up to 200 × 50 ms = 10 s,
            // idling each time so the posted result can close the progress dialog.
            for (int wait = 0; wait < 200 && progress.isShowing(); wait++) {
                Thread.sleep(50);
                idle();
            }
            assertFalse(progress.isShowing());
            // The date is fetched before the verify call, and the server records the two paths in
            // that order.
            assertEquals(Arrays.asList(LicenceServer.DATE_PATH, LicenceServer.VERIFY_PATH), server.requests());
            AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
            // The server's refusal of the account appears as the unknown-user message.
            assertEquals(home.getString(R.string.app_gallery_verify_failed_user), message(refusal));

            // The neutral button reopens the account dialog with the username and password that
            // were entered still in place.
            refusal.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            Dialog again = ShadowDialog.getLatestDialog();
            assertEquals("learner@example.com", ((EditText) again.findViewById(R.id.editUsername)).getText().toString());
            assertEquals("secret", ((EditText) again.findViewById(R.id.editPassword)).getText().toString());
            // After the refusal the title still reads lite, and the preference checked next is
            // still false.
            assertEquals("lite", ((TextView) home.findViewById(R.id.home_titlebar_caption)).getText().toString());
            assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("mysterious-setting", false));
        } finally {
            server.stop();
        }
    }
}
