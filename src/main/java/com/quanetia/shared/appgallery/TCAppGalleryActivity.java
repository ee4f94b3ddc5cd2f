/*
 * Shows a swipeable gallery of related apps with store links, and offers static helpers for
 * store-upgrade dialogs, in-app notification dialogs and checking an account against a server.
 * Four parallel static arrays (package, page image, icon, description) describe the apps.
 * removePackagesAndSetAppIDOnce prunes them together for the store variant, the language and the
 * running package, and sets APP_ID; the gallery, count and upgrade entry points call it first so
 * that counts, page indices and the server query agree. The gallery is started through
 * openGallery, which records how many apps were seen and passes the variant the activity requires.
 * Account verification fetches a server date, hashes the password with it, encrypts the username
 * and reports a VERIFY_* code to a listener; openUpgradeWithAccount wraps this in dialogs and
 * hands the outcome to a SubscriberUpgradeListener.
 */
package com.quanetia.shared.appgallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetia.trainchinese.appgallery.R;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instance state drives only the gallery pager; every other member is static and works from any
 * Context.
 */
public class TCAppGalleryActivity extends Activity {
	public static final String APP_AUDIO_TRAINER = "com.quanetia.chineselistener";
	public static final String APP_AUDIO_TRAINER_LITE = "com.quanetia.chineselistenerlite";
	public static final String APP_CHINESE_WRITER = "com.quanetia.chinesewriter";
	public static final String APP_CHINESE_WRITER_LITE = "com.quanetia.chinesewriterlite";
	public static final String APP_NUMBER_TRAINER = "com.quanetia.numbertrainer";
	public static final String APP_NUMBER_TRAINER_LITE = "com.quanetia.numbertrainerlite";
	public static final String APP_PINYIN_TRAINER = "com.quanetia.pinyintrainer";
	public static final String APP_PINYIN_TRAINER_LITE = "com.quanetia.pinyintrainerlite";
	public static final String APP_QUIZ = "com.trainchinese.quiz";
	public static String APP_TRAINCHINESE = "com.quanetia.trainchinese";

	/**
	 * Set from PACKAGES_AND_APP_IDS for the running package and sent as tcAppId; -1 means not yet
	 * resolved, which also lets removePackagesAndSetAppIDOnce run again.
	 */
	private static int APP_ID = -1;
	/**
	 * Index k here and in PAGES, ICONS and DESCRIPTIONS describes the same app, so all four must
	 * keep the same order and be pruned together; removePackage does that, while modifyPackage
	 * only renames an entry here.
	 */
	private static String[] PACKAGES = new String[] {
		APP_TRAINCHINESE,
		APP_CHINESE_WRITER_LITE,
		APP_QUIZ,
		APP_AUDIO_TRAINER_LITE,
		APP_PINYIN_TRAINER_LITE,
		APP_NUMBER_TRAINER_LITE,
	};

	/**
	 * Flat pairs of a package name followed by its numeric id, read two at a time; full and lite
	 * builds of one app share an id, e.g. both pinyin packages map to 13.
	 */
	private static String[] PACKAGES_AND_APP_IDS = new String[] {
		APP_TRAINCHINESE, "11",
		APP_TRAINCHINESE + ".ru", "10",
		APP_TRAINCHINESE + ".es", "12",
		APP_PINYIN_TRAINER, "13",
		APP_PINYIN_TRAINER_LITE, "13",
		APP_NUMBER_TRAINER, "14",
		APP_NUMBER_TRAINER_LITE, "14",
		APP_CHINESE_WRITER, "15",
		APP_CHINESE_WRITER_LITE, "15",
		APP_QUIZ, "16",
		APP_AUDIO_TRAINER, "17",
		APP_AUDIO_TRAINER_LITE, "17",
	};

	private static int[] PAGES = new int[] {
		R.drawable.app_gallery_trainchinese,
		R.drawable.app_gallery_writer,
		R.drawable.app_gallery_quiz,
		R.drawable.app_gallery_listener,
		R.drawable.app_gallery_pinyin,
		R.drawable.app_gallery_numbers,
	};
	private static int[] ICONS = new int[] {
		R.drawable.app_gallery_trainchinese_icon,
		R.drawable.app_gallery_writer_icon,
		R.drawable.app_gallery_quiz_icon,
		R.drawable.app_gallery_listener_icon,
		R.drawable.app_gallery_pinyin_icon,
		R.drawable.app_gallery_numbers_icon,
	};
	private static int[] DESCRIPTIONS = new int[] {
		R.string.app_gallery_trainchinese,
		R.string.app_gallery_writer,
		R.string.app_gallery_quiz,
		R.string.app_gallery_listener,
		R.string.app_gallery_pinyin,
		R.string.app_gallery_numbers,
	};

	/**
	 * Caches each page's ImageView so instantiateItem can re-add it; sized from PAGES.length when
	 * the instance is built, which happens after openGallery has pruned the arrays.
	 */
	private final ImageView[] pageViews = new ImageView[PAGES.length];
	/**
	 * Last alpha given to the description block, used as the start of the next fade so each
	 * animation continues from where the previous one ended.
	 */
	private float descriptionAlpha = 0;
	private float[] pageScales = new float[PAGES.length];
	private float[] pageAlphas = new float[PAGES.length];

	/**
	 * Store variant read from the launch Intent; -1 makes onCreate throw.
	 */
	private int variant = -1;
	private static final String EXTRA_VARIANT = "TCAppGalleryActivity.EXTRA_VARIANT";
	private ViewPager pager;
	private static final int ANIMATION_DURATION = 300;
	private static final float ALPHA_ENABLED = 1f;
	private static final float ALPHA_DISABLED = 0.5f;
	/**
	 * Amount a page's value drops away from focus: 1 for the focused page, 1 - 0.5 = 0.5 for its
	 * neighbours.
	 */
	private static final float RATIO_SCALE = 0.5f;

	public static final int VARIANT_FULL_AMAZON = 57;
	public static final int VARIANT_FULL_GOOGLE_PLAY = 27;
	public static final int VARIANT_FULL_SAMSUNG = 87;
	public static final int VARIANT_FULL_BLACKBERRY = 117;
	public static final int VARIANT_LITE_AMAZON = 60;
	public static final int VARIANT_LITE_GOOGLE_PLAY = 30;
	public static final int VARIANT_LITE_SAMSUNG = 90;
	public static final int VARIANT_LITE_BLACKBERRY = 120;

	/**
	 * Builds a view Intent for the store chosen by variant: Amazon and Samsung variants get their
	 * own URIs, and every other value, including BlackBerry and unknown ones, gets the Play web
	 * page. When nothing handles the first Intent it retries with the Play web URL; an exception
	 * from that second start is not caught.
	 */
	public static void openStore(Context context, String packageName, int variant) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		if (variant == VARIANT_FULL_AMAZON || variant == VARIANT_LITE_AMAZON) {
			intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
					+ packageName));
		}
		else if (variant == VARIANT_FULL_SAMSUNG || variant == VARIANT_LITE_SAMSUNG) {
			intent.setData(Uri.parse("samsungapps://ProductDetail/"
					+ packageName));
		}
		else {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
					+ packageName));
		}

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ packageName)));
		}
	}

	/**
	 * Prunes the list, then stores the current count as seen so getPackageUnseenCount drops to 0,
	 * and only then starts the activity with the variant extra it requires; the start is posted to
	 * the UI thread so callers on other threads can use it.
	 */
	public static void openGallery(final Activity activity, final int variant) {
		removePackagesAndSetAppIDOnce(activity, variant);
		setPackageSeenCount(activity, variant);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(new Intent(activity,
				TCAppGalleryActivity.class).putExtra(EXTRA_VARIANT, variant));
			}
		});
	}

	/**
	 * Whole days since a fixed offset of 1262275200 seconds, rounded up: exactly at the offset
	 * gives 0, half a day later gives 1, one day and one millisecond later gives 2; earlier times
	 * give zero or negative values.
	 */
	public static int getDaysSinceJan2010(Date date) {
		return (int)Math.ceil((date.getTime() - (1262275200l*1000l)) / (86400000D));
	}

	/**
	 * Shows a dialog with an optional image, a message and one button per map entry in insertion
	 * order; a press looks up the button's own label in the map, passes a non-blank URL to
	 * uriHandler and always dismisses. Returns early for a finishing activity so no dialog is
	 * attached to a closing window.
	 */
	public static void openNotification(final Activity activity, String message, byte[] image, final LinkedHashMap<String, String> buttonTitlesAndURLs, final UriHandler uriHandler) {
		if (activity.isFinishing()) {
			return;
		}

		ScrollView scrollView = new ScrollView(activity);
		// The layout must contain the image, message and button-container ids used below; it is
		// wrapped in a ScrollView so a long message scrolls.
		final LinearLayout layout = (LinearLayout)((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_gallery_notification_dialog, null);
		ImageView imageView = (ImageView)layout.findViewById(R.id.notificationDialogImage);
		Bitmap bitmap = null;
		// Null or undecodable bytes leave bitmap null, which hides the image view instead of
		// showing an empty frame.
		if (image != null) {
			bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		}

		if (bitmap != null) {
			// Marking the bitmap as default density makes it scale on denser screens the way a
			// baseline-density resource would.
			bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			imageView.setImageBitmap(bitmap);
		}
		else {
			imageView.setVisibility(View.GONE);
		}
		((TextView)layout.findViewById(R.id.notificationDialogMessage)).setText(message);
		LinearLayout buttons = (LinearLayout)layout.findViewById(R.id.notificationDialogButtons);
		for (String buttonTitle : buttonTitlesAndURLs.keySet()) {
			final Button button = new Button(activity);
			button.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			button.setText(buttonTitle);
			// Inserting at childCount - 1 keeps the container's last existing child after the new
			// buttons; with no existing child the index is -1, which appends.
			buttons.addView(button, buttons.getChildCount() - 1);
		}

		scrollView.addView(layout);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(scrollView);
		// The dialog closes only through one of its buttons.
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		// Listeners are attached after create() because they capture the dialog; this loop also
		// covers buttons already in the layout, whose labels are not map keys and so only dismiss.
		// Every child of the container must be a Button or the cast fails.
		for (int i = 0; i < buttons.getChildCount(); i++) {
			final Button button = (Button)buttons.getChildAt(i);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The label is the lookup key, so two entries cannot share a title; a missing
					// or blank URL just dismisses.
					String url = buttonTitlesAndURLs.get(((Button)v).getText());
					if (url != null && url.trim().length() > 0) {
						uriHandler.handleUri(Uri.parse(url));
					}
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}

	/**
	 * Opens a dialog offering an upgrade either from the store or through a TrainChinese account.
	 *
	 * @param context
	 * @param packageNameOfFullUpgrade Package opened in the store.
	 * @param variant Pass one of the TCAppGalleryActivity.VARIANT_* constants, referring to your parent app's name.
	 * @param blurbText HTML description of benefits of upgrade going from free to full app. Displayed inside dialog.
	 * @param subText Text of the subscriber upgrade button, or null to keep the default.
	 * @param subUpgradeType Pass one of the SUB_UPGRADE_* constants.
	 * @param subUpgradeListener
	 */

	public static void openUpgrade(final Context context, final String packageNameOfFullUpgrade, final int variant, final String blurbText, final String subText, final int subUpgradeType, final SubscriberUpgradeListener subUpgradeListener) {
		// Prunes first so APP_ID is set before the account path can send it.
		removePackagesAndSetAppIDOnce(context, variant);

		final View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_gallery_upgrade_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_gallery_upgrade_title);
		builder.setView(view);
		builder.setPositiveButton(R.string.app_gallery_upgrade_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final AlertDialog alertDialog = builder.create();
		// Views are wired in onShow because the dialog's parent container exists only once shown;
		// its padding is cleared so the custom layout fills the dialog.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((ViewGroup)view.getParent()).setPadding(0, 0, 0, 0);

				TextView text = (TextView) view.findViewById(R.id.text_upgrade_blurb);
				text.setText(Html.fromHtml(blurbText));
				text.setMovementMethod(LinkMovementMethod.getInstance()); // <a links> clickable

				// BlackBerry and unknown variants match no case and keep the layout's own store
				// image.
				switch (variant) {
					case VARIANT_FULL_GOOGLE_PLAY:
					case VARIANT_LITE_GOOGLE_PLAY: {
						((ImageView)view.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.google_play);
						break;
					}
					case VARIANT_FULL_AMAZON:
					case VARIANT_LITE_AMAZON: {
						((ImageView)view.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.amazon);
						break;
					}
					case VARIANT_FULL_SAMSUNG:
					case VARIANT_LITE_SAMSUNG: {
						((ImageView)view.findViewById(R.id.image_upgrade_store)).setImageResource(R.drawable.samsung);
						break;
					}
				}

				((Button)view.findViewById(R.id.button_upgrade_store)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						TCAppGalleryActivity.openStore(context, packageNameOfFullUpgrade, variant);
					}
				});

				Button subUpgradeButton = (Button)view.findViewById(R.id.button_upgrade_sub);
				// A null subText keeps the label from the layout.
				if (subText != null) {
					subUpgradeButton.setText(subText);
				}
				subUpgradeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						// SUB_UPGRADE_WEBSITE opens the site; any other value, including
						// SUB_UPGRADE_VERIFY, opens the account dialog.
						if (subUpgradeType == SUB_UPGRADE_WEBSITE) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.langapp.example")));
						}
						else {
							openUpgradeWithAccount(context, variant, subUpgradeListener);
						}
					}
				});
			}
		});
		alertDialog.show();
	}

	public static final int SUB_UPGRADE_VERIFY = 1;
	public static final int SUB_UPGRADE_WEBSITE = 0;

	// Base64 alphabet, built on first use.
	private static char[] map1 = null;

	/**
	 * The credential request goes over HTTPS and the date fetch over plain HTTP; the date response
	 * must be tab-separated with the date first.
	 */
	public static final String URL_VERIFY = "https://www.langapp.example/v1/synch/verifyUser.php";
	public static final String URL_SERVER_DATE = "http://www.langapp.example/v1/synch/search.php";

	/**
	 * Result codes passed to VerificationListener; openUpgradeWithAccount maps each to a message
	 * and treats only the first as a successful upgrade.
	 */
	public static final int VERIFY_SUCCEEDED_PAYING_ACCOUNT = 0;
	public static final int VERIFY_SUCCEEDED_FREE_ACCOUNT = 1;
	public static final int VERIFY_FAILED_UNKNOWN_ACCOUNT = 2;
	public static final int VERIFY_FAILED_NETWORK = 3;
	public static final int VERIFY_FAILED_SERVER = 4;

	/**
	 * Cached result of deviceIdentifier, shared by all callers in the process.
	 */
	private static String deviceIdentifier = null;

	/**
	 * Takes the first usable raw id from ANDROID_ID, Build.SERIAL, the ro.serialno system
	 * property, then a join of build fields, dropping empty and known placeholder values at each
	 * step. The raw value is hashed and only the last 16 hex characters are kept: of the
	 * 64-character SHA-256 hex, characters 48 to 63. Synchronized so concurrent first calls
	 * compute and cache it once.
	 */
	public static final synchronized String deviceIdentifier(Context context) {
		if (deviceIdentifier != null) return deviceIdentifier;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Prefer ANDROID_ID, ignoring the known bogus value
			deviceIdentifier = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (deviceIdentifier == null || "9774d56d682e549c".equals(deviceIdentifier) || "".equals(deviceIdentifier)) {
			deviceIdentifier = null;
		}
		/* Check for serial via reflection, API Level 9 and above. */
		if (deviceIdentifier == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Field field = Build.class.getDeclaredField("SERIAL");
				field.setAccessible(true);
				// Reflection with a catch-all keeps this from throwing where the field is absent
				// or inaccessible.
				deviceIdentifier = field.get(Build.class).toString();
			} catch (Exception ignorable) {}
		}
		if ("unknown".equals(deviceIdentifier) || "".equals(deviceIdentifier)) {
			deviceIdentifier = null;
		}
		/* Lastly, try to use undocumented API to fetch the serial number! */
		if (deviceIdentifier == null) {
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				// The property getter returns its default argument when the property is unset, so
				// that same value is then treated as missing.
				deviceIdentifier = (String)get.invoke(c, "ro.serialno", "00000000000");
				if ("00000000000".equals(deviceIdentifier) || "".equals(deviceIdentifier)) {
					deviceIdentifier = null;
				}
			} catch (Exception ignorable) { }
		}
		/* If nothing works, concat several build fields together. */
		if (deviceIdentifier == null) {
			deviceIdentifier = Build.BOARD + Build.BRAND + Build.ID + Build.MODEL + Build.TAGS + Build.USER + Build.PRODUCT + Build.TYPE;
		}
		// The raw value is replaced by its salted hash before it is cached or returned.
		deviceIdentifier = hashSingleStringForServer(deviceIdentifier);
		return deviceIdentifier = deviceIdentifier.substring(Math.max(deviceIdentifier.length() - 16, 0), deviceIdentifier.length());
	}

	private static final String AS_KEY = "AES_KEY_PLACEHOLDER_32_BYTES_XXX";
	private static Cipher asCipher = null;

	/**
	 * Encrypts the UTF-8 bytes of x with AES/CBC/PKCS5 and returns Base64 text; n input bytes give
	 * 16 * (n / 16 + 1) bytes, so a 3-byte name yields 16 bytes and 24 characters. The cipher is
	 * built once and reused, as doFinal returns it to its initialised state. Any failure,
	 * including a cipher left null by a failed setup, returns an empty string.
	 */
	public static String encrypt(String x) {
		if (asCipher == null) {
			try {
				byte[] iv = {0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0};
				IvParameterSpec ivParam = new IvParameterSpec(iv);
				Key key = new SecretKeySpec(AS_KEY.getBytes(), "AES");
				asCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				asCipher.init(Cipher.ENCRYPT_MODE, key, ivParam);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			return new String(base64(asCipher.doFinal(x.getBytes("UTF-8"))));
		}
		catch (Exception e) {
			return "";
		}
	}

	/**
	 * Renames the first entry equal to old; the paired image, icon and description stay in place,
	 * so only the store target changes.
	 */
	private static void modifyPackage(String old, String replacement) {
		for (int i = 0; i < PACKAGES.length; i++) {
			if (old.equals(PACKAGES[i])) {
				PACKAGES[i] = replacement;
				return;
			}
		}
	}

	/**
	 * Drops the matching entry from all four parallel arrays at the same index so they stay
	 * aligned.
	 */
	private static int removePackage(String old) {
		for (int i = 0; i < PACKAGES.length; i++) {
			if (old.equals(PACKAGES[i])) {
				PACKAGES = (String[])remove(PACKAGES, i);
				PAGES = (int[])remove(PAGES, i);
				ICONS = (int[])remove(ICONS, i);
				DESCRIPTIONS = (int[])remove(DESCRIPTIONS, i);
			}
		}
		return -1;
	}

	/**
	 * Builds a copy one element shorter through reflection, so it works for String[] and int[]
	 * alike; an index outside the array returns the same array unchanged. Removing index 1 from
	 * [a, b, c] copies a, then c, giving [a, c].
	 */
	private static Object remove(Object array, int index) {
		int arrLength = Array.getLength(array);
		if (index < 0 || index >= arrLength) return array;

		Object result = Array.newInstance(array.getClass().getComponentType(), arrLength - 1);
		System.arraycopy(array, 0, result, 0, index);

		if (index < arrLength - 1) System.arraycopy(array, index + 1, result, index, arrLength - index - 1);

		return result;
	}

	@SuppressWarnings("unused")
	public static String getAppStoreLink(String bundleIdentifier, int variant) {
		return "https://play.google.com/store/apps/details?id=" + bundleIdentifier;
	}

	/**
	 * Counts after pruning, so the number matches the gallery's pages.
	 */
	public static int getPackageCount(Context context, int variant) {
		removePackagesAndSetAppIDOnce(context, variant);
		return PACKAGES.length;
	}

	/**
	 * Unseen equals the current count minus the count stored by openGallery, floored at 0: 6 apps
	 * with 4 seen gives 2, and a list that shrank below the stored count gives 0.
	 */
	public static int getPackageUnseenCount(Context context, int variant) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int packageCount = getPackageCount(context, variant);
		return Math.max(packageCount - prefs.getInt(PREF_PACKAGE_SEEN_COUNT, 0), 0);
	}

	private static final String PREF_PACKAGE_SEEN_COUNT = "PREF_PACKAGE_SEEN_COUNT";

	/**
	 * commit writes synchronously, so the value is stored before openGallery starts the activity.
	 */
	private static int setPackageSeenCount(Context context, int variant) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		int packageCount = getPackageCount(context, variant);
		edit.putInt(PREF_PACKAGE_SEEN_COUNT, packageCount);
		edit.commit();
		return packageCount;
	}

	/**
	 * Prunes the static lists for the variant, language and running app, and resolves APP_ID. It
	 * stops repeating only once APP_ID has been found; for a package absent from
	 * PACKAGES_AND_APP_IDS, APP_ID stays -1 and the pruning runs again on the next call. Example:
	 * a Google Play variant, language ru and package com.quanetia.trainchinese.ru rename the base
	 * entry to the .ru package, drop the quiz, set APP_ID to 10, then remove the renamed entry as
	 * the running app, leaving the four lite apps.
	 */
	private static synchronized void removePackagesAndSetAppIDOnce(Context context, int variant) {
		if (APP_ID != -1) return;

		String languageCode = context.getString(R.string.app_gallery_language_code);
		// BlackBerry variants drop all four lite entries from the list.
		if (variant == VARIANT_LITE_BLACKBERRY || variant == VARIANT_FULL_BLACKBERRY) {
			removePackage(APP_CHINESE_WRITER_LITE);
			removePackage(APP_AUDIO_TRAINER_LITE);
			removePackage(APP_PINYIN_TRAINER_LITE);
			removePackage(APP_NUMBER_TRAINER_LITE);
		}
		String currentPackage = context.getPackageName();

		// Localised main-app packages are swapped in only for these stores; Samsung and BlackBerry
		// keep the base package.
		if (variant == VARIANT_FULL_GOOGLE_PLAY || variant == VARIANT_FULL_AMAZON || variant == VARIANT_LITE_GOOGLE_PLAY || variant == VARIANT_LITE_AMAZON) { // not for Samsung or BlackBerry
			if (languageCode.equals("ru")) {
				modifyPackage(APP_TRAINCHINESE, APP_TRAINCHINESE + ".ru");
			}
			else if (languageCode.equals("es")) {
				modifyPackage(APP_TRAINCHINESE, APP_TRAINCHINESE + ".es");
			}
		}
		// The quiz stays listed only when the language code is en.
		if (!languageCode.equals("en")) {
			removePackage(APP_QUIZ);
		}
		for (int i = 0; i < PACKAGES_AND_APP_IDS.length; i += 2) {
			if (currentPackage.equals(PACKAGES_AND_APP_IDS[i])) {
				APP_ID = Integer.parseInt(PACKAGES_AND_APP_IDS[i+1]);
				break;
			}
		}
		removePackage(currentPackage);
		// A full build also hides its lite sibling: com.quanetia.pinyintrainer removes
		// com.quanetia.pinyintrainerlite, which is the entry actually listed.
		removePackage(currentPackage + "lite");
		// A localised build strips its three-character suffix to hide the base main app too, which
		// matters when no rename took place, as with Samsung variants.
		if (currentPackage.endsWith(".es") || currentPackage.endsWith(".ru")) {
			removePackage(currentPackage.substring(0, currentPackage.length() - 3));
		}
	}

	/**
	 * Requires the variant extra that openGallery adds, prunes again (a no-op once APP_ID is set)
	 * so indices match the static arrays, then wires the pager, the navigation buttons, the
	 * description and the links.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent startIntent = getIntent();
		if (startIntent != null) {
			variant = startIntent.getIntExtra(EXTRA_VARIANT, -1);
		}
		if (variant == -1) {
			throw new RuntimeException("Can't initialize gallery activity without a variant. Call TCAppGallery.openGallery instead.");
		}
		removePackagesAndSetAppIDOnce(this, variant);

		setContentView(R.layout.app_gallery_activity);

		// Every page starts at the unfocused value 0.5; instantiateItem and the scroll callbacks
		// raise the current page to 1.
		for (int i = 0; i < PAGES.length; i++) {
			pageScales[i] = 0.5f;
			pageAlphas[i] = 0.5f;
		}

		pager = (ViewPager) findViewById(R.id.app_gallery_pager);
		// Keeps two pages on each side alive so neighbours are ready to fade in.
		pager.setOffscreenPageLimit(2);

		final View previousButton = findViewById(R.id.app_gallery_previous);
		final View nextButton = findViewById(R.id.app_gallery_next);

		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			}
		});
		// The gallery opens on page 0, so the previous button starts disabled.
		fadeSetEnabled(previousButton, false);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int i) {
				// fadeSetEnabled animates only on a change of state, so repeated selections do not
				// restart the fade.
				fadeSetEnabled(previousButton, i > 0);
				fadeSetEnabled(nextButton, i < PAGES.length - 1);
			}

			@Override
			public void onPageScrolled(int i, float v, int i1) {
				// i is the left page and v the offset toward i + 1 in [0, 1); rounding switches
				// the description at the halfway point. Alpha runs from 1 to 0 over the first half
				// and from 0 to 1 over the second, e.g. v = 0.25 and v = 0.75 both give 0.5, so
				// the text swaps while invisible.
				setDescription(Math.round(i + v));
				if (v < 0.5) {
					setDescriptionAlpha(1f - (2f * v));
				}
				else {
					setDescriptionAlpha(2f * (v - 0.5f));
				}
				// The left page falls from 1 to 0.5 as the right rises from 0.5 to 1; v = 0.4
				// gives 0.8 and 0.7.
				setPageScale(i, 1f - (v * RATIO_SCALE));
				setPageScale(i + 1, 0.5f + (v * RATIO_SCALE));
			}

			@Override
			public void onPageScrollStateChanged(int i) {
				// When scrolling stops, values snap to exact targets so the last scroll frame
				// leaves nothing half faded.
				if (i == ViewPager.SCROLL_STATE_IDLE) {
					setDescriptionAlpha(1);
					setPageScale(pager.getCurrentItem(), 1);
					setPageScale(pager.getCurrentItem() - 1, 0.5f);
					setPageScale(pager.getCurrentItem() + 1, 0.5f);
				}
			}
		});

		final Activity activity = this;
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public Object instantiateItem(View collection, int position) {
				// A cached view is re-added instead of rebuilt; destroyItem only detaches it.
				if (pageViews[position] != null) {
					((ViewPager) collection).addView(pageViews[position], 0);
					return pageViews[position];
				}
				ImageView view = new ImageView(activity);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				view.setImageResource(PAGES[position]);

				((ViewPager) collection).addView(view, 0);
				pageViews[position] = view;
				// New views get 1 on page 0 and 0.5 elsewhere, matching the initial current item.
				setPageScale(position, position == 0 ? 1 : RATIO_SCALE);
				return view;
			}

			@Override
			public void destroyItem( ViewGroup container, int position, Object object ) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object o) {
					return view == o;
			}
		});
		pager.setCurrentItem(0);
		setDescription(0);

		findViewById(R.id.app_gallery_install).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pager index addresses PACKAGES directly because the pages were built from
				// the parallel PAGES array.
				openStore(activity, PACKAGES[pager.getCurrentItem()], variant);
			}
		});

		findViewById(R.id.app_gallery_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.twitter.com/langapp")));
			}
		});

		findViewById(R.id.app_gallery_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.facebook.com/langapp")));
			}
		});
		findViewById(R.id.app_gallery_vk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.vk.com/langapp")));
			}
		});

		/** Scroll page at a fixed speed */

		FixedSpeedScroller scroller = new FixedSpeedScroller(this, 500);
		// Every page change, including button taps, then animates over 500 ms.
		scroller.makeScrollerOfViewPager(pager);
	}

	/**
	 * Clamps to 0..length-1 so any index coming from the scroll callbacks shows a real entry.
	 */
	private void setDescription(int i) {
		i = Math.max(Math.min(i, DESCRIPTIONS.length - 1),0);
		((TextView) findViewById(R.id.app_gallery_description_text))
				.setText(DESCRIPTIONS[i]);
		((ImageView) findViewById(R.id.app_gallery_description_icon))
				.setImageResource(ICONS[i]);
	}

	/**
	 * Animates from the tracked previous alpha, then stores the target as the start for the next
	 * call.
	 */
	private void setDescriptionAlpha(float newAlpha) {
		fadeFromTo(findViewById(R.id.app_gallery_description),
				descriptionAlpha, newAlpha);
		descriptionAlpha = newAlpha;
	}

	/**
	 * Ignores indices outside the pages and pages not yet instantiated, since callers pass i + 1
	 * and current ± 1. The value is applied as an alpha fade starting from the page's last value.
	 */
	private void setPageScale(int i, float newScale) {
		if (i < 0 || i > PAGES.length - 1 || pageViews[i] == null) {
			return;
		}

		fadeFromTo(pageViews[i], pageAlphas[i], newScale);
		pageScales[i] = newScale;
		pageAlphas[i] = newScale;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Requests a 32-bit RGBA window surface for the alpha-faded images.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Returns the view so calls can be chained; a null view is passed through.
	 */
	private static View fadeSetEnabled(View view, boolean enabled) {
		if (view == null) {
			return null;
		}
		if (!enabled) {
			fadeDisable(view);
		} else {
			fadeEnable(view);
		}
		return view;
	}

	/**
	 * Only a disabled view is faded up and re-enabled, so a call on an enabled view does nothing.
	 */
	private static void fadeEnable(View view) {
		if (view == null) {
			return;
		}
		if (!view.isEnabled()) {
			fadeFromTo(view, ALPHA_DISABLED, ALPHA_ENABLED);
			view.setEnabled(true);
		}
	}

	private static void fadeDisable(View view) {
		if (view == null) {
			return;
		}
		if (view.isEnabled()) {
			// The view is disabled before the fade so taps during the animation are ignored.
			view.setEnabled(false);
			fadeFromTo(view, ALPHA_ENABLED, ALPHA_DISABLED);
		}
	}

	/**
	 * Uses a view animation with fillAfter, so the final alpha stays visible although the view's
	 * own alpha property is unchanged; each call replaces any animation already running on the
	 * view.
	 */
	private static void fadeFromTo(View view, float fromAlpha, float toAlpha) {
		if (view == null) {
			return;
		}
		AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(ANIMATION_DURATION);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}

	/**
	 * Standard Base64 with '=' padding and the alphabet built on first call. Each 3-byte group
	 * gives 4 characters, and output positions at or past oDataLen become '='. For 16 bytes
	 * oDataLen is 22 and the buffer 24, so the last group, holding one real byte, writes two
	 * letters and two '='.
	 */
	private static char[] base64(byte[] a) {
		if (map1 == null) {
			map1 = new char[64];
			int i = 0;
			for (char c = 'A'; c <= 'Z'; c++)
				map1[i++] = c;
			for (char c = 'a'; c <= 'z'; c++)
				map1[i++] = c;
			for (char c = '0'; c <= '9'; c++)
				map1[i++] = c;
			map1[i++] = '+';
			map1[i++] = '/';
		}

		int r = 0;
		int o = 0;
		int l = a.length;
		int e = l + o;
		// Output length without padding
		int oDataLen = (l * 4 + 2) / 3;
		// Padded length: 4 characters per started 3-byte group.
		int u = 4 * ((l + 2) / 3);
		char[] out = new char[u];
		int op = o;
		while (op < e) {
			int b0 = a[op++] & 0xff;
			// Missing bytes of a final partial group are read as zero.
			int b1 = op < e ? a[op++] & 0xff : 0;
			int b2 = op < e ? a[op++] & 0xff : 0;
			int b3 = r;
			out[b3++] = map1[b0 >>> 2];
			out[b3++] = map1[((b0 & 0x3) << 4) | (b1 >>> 4)];
			out[b3] = b3 < oDataLen ? map1[((b1 & 0xf) << 2) | (b2 >>> 6)] : '=';
			b3++;
			out[b3] = b3 < oDataLen ? map1[b2 & 0x3f] : '=';
			r += 4;
		}
		return out;
	}

	/**
	 * Scroller that forces one animation length for every scroll and installs itself into a
	 * ViewPager through reflection.
	 */
	class FixedSpeedScroller extends Scroller {

		private int duration;

		public FixedSpeedScroller(Context context, int duration) {
			super(context, new DecelerateInterpolator());
			this.duration = duration;
		}

		/**
		 * Swaps the pager's private mScroller field; if the field is missing or inaccessible, the
		 * exceptions are ignored and the pager keeps its own scroller.
		 */
		public void makeScrollerOfViewPager(ViewPager viewPager) {
			try {
				Field e = ViewPager.class.getDeclaredField("mScroller");
				e.setAccessible(true);
				e.set(viewPager, this);
			} catch (NoSuchFieldException ignored) {
			} catch (IllegalArgumentException ignored) {
			} catch (IllegalAccessException ignored) {
			}
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, this.duration);
		}
	}

	/**
	 * Receives the URL of a pressed notification button; it is called only for non-blank URLs.
	 */
	public interface UriHandler {
		public void handleUri(Uri uri);
	}

	/**
	 * Listener for when a user completes the subscriber upgrade dialog.
	 * Your app should store username and password as the user's account for future reference.
	 *
	 * @param verificationResult The SUB_UPGRADE_* type through which the upgrade was attempted.
	 * @param succeeded Whether the verification was successful. (Account exists and is paying.)
	 * @param username The TrainChinese username entered by the user.
	 * @param password The TrainChinese password entered by the user.
	 * @param expirationOrNull Date when upgraded account expires, or null if it is not paying. If not null, you should register this using TCAppGalleryActivity.registerUpgradeExpiration.
	 */
	public interface SubscriberUpgradeListener {
		public void onSubUpgraded(int verificationResult, boolean succeeded, String username, String password, Date expirationOrNull);
	}

	/**
	 * Listener for when a user completes a TCAppGalleryActivity.verifyAccountDetails call.
	 *
	 * @param verificationResult One of the VERIFY_* constants indicating whether the verification succeeded. VERIFY_FAILED_NETWORK is passed if a network request fails.
	 * @param username The TrainChinese username passed into verifyAccountDetails().
	 * @param password The TrainChinese password passed into verifyAccountDetails().
	 * @param expirationOrNull Date when upgraded account expires, or null if it is not paying.
	 */
	public interface VerificationListener {
		public void onVerificationFinished(int verificationResult, String username, String password, Date expirationOrNull);
		public void onVerificationCancelled();
	}

	/**
	 * Shows a non-cancelable message dialog whose only button calls onClose, so the caller learns
	 * when the user has read it.
	 */
	private static final void upgradeAlert(Context context, int message, DialogInterface.OnClickListener onClose) {
		new AlertDialog.Builder(context)
		.setTitle(R.string.app_gallery_upgrade_title)
		.setMessage(message)
		.setCancelable(false)
		.setNeutralButton(context.getString(R.string.app_gallery_upgrade_close), onClose)
		.create().show();
	}

	/**
	 * Verifies a TrainChinese email address and password. The password is sent only as a SHA-256 hash salted with the server date.
	 *
	 * @param username
	 * @param password This is only sent hashed, not stored.
	 * @param timeout Number of milliseconds to wait for the server. Pass 0 to wait indefinitely for a slow connection.
	 * @param listener
	 */

	public static final void verifyAccountDetails(final Context context, final int variant, final String username, final String password, final int timeout, final VerificationListener listener) {
		// Prunes first so APP_ID is valid in the query.
		removePackagesAndSetAppIDOnce(context, variant);
		final HttpParams httpParameters = new BasicHttpParams();
		// A timeout of 0 or less sets no limits, leaving the client's defaults.
		if (timeout > 0) {
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		}
		// A new client is made for each call; doInBackground shuts its connection manager in
		// finally, so it cannot serve a second request.
		final HttpClient client = new DefaultHttpClient(httpParameters);
		final ProgressDialog progressDialog = new ProgressDialog(context);
		// The result pairs a VERIFY_* code with the expiry for paying accounts; null signals a
		// cancelled run and is ignored by onPostExecute.
		final AsyncTask<Void, Void, Pair<Integer, Date>> task = new AsyncTask<Void, Void, Pair<Integer, Date>>() {
			@Override
			protected void onCancelled() {
				super.onCancelled();
				try {
					client.getConnectionManager().shutdown();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				try {
					progressDialog.dismiss();
				} catch (Exception ignored) {}
				listener.onVerificationCancelled();
			}

			@Override
			protected Pair<Integer, Date> doInBackground(Void... params) {
				try {
					// BasicResponseHandler throws an IOException subclass for statuses of 300 and
					// above, which lands in the VERIFY_FAILED_NETWORK catch.
					String dateString = client.execute(new HttpGet(URL_SERVER_DATE), new BasicResponseHandler());
					if (isCancelled()) { // the dialog may have been cancelled meanwhile
						return null;
					}
					// A response without a tab is not a date line and is reported as a network
					// failure.
					if (dateString == null || dateString.indexOf("\t") == -1) {
						return new Pair<Integer, Date>(VERIFY_FAILED_NETWORK, null);
					}

					String serverDate = dateString.split("\t")[0];
					String appVersion = "0";

					String deviceId = deviceIdentifier(context);
					// The password is sent only as this hash salted with the server's date, so the
					// sent value changes whenever that date does.
					String auth = hashTwoStringsForServer(password, serverDate);
					String enc = encrypt(username).trim();
					try {
						// When the version cannot be read, the default "0" is kept.
						appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
					}
					catch (Exception ignorable) {}

					// Every value is URL-encoded; the date is sent alongside auth because auth was
					// derived from it.
					String url = URL_VERIFY+
							"?tcAppId="+
							APP_ID+
							"&appVersion="+
							URLEncoder.encode(appVersion, "utf-8")+
							"&deviceId="+
							URLEncoder.encode(deviceId, "utf-8")+
							"&encUser="+
							URLEncoder.encode(enc, "utf-8")
							+"&auth="+
							URLEncoder.encode(auth, "utf-8")+
							"&date="+
							URLEncoder.encode(serverDate, "utf-8");

					// Status should be "PayingAccount\tUNIX DATE OF EXPIRATION" or "FreeAccount" or "UnknownAccount"

					String status = client.execute(new HttpGet(url), new BasicResponseHandler());
					if (isCancelled()) { // the dialog may have been cancelled meanwhile
						return null;
					}
					if (status == null) return new Pair<Integer, Date>(VERIFY_FAILED_NETWORK, null);

					// Order matters: UnknownAccount wins, PayingAccount needs a tab-separated
					// expiry, FreeAccount comes next and anything else is a server failure, so a
					// PayingAccount line without a tab falls through to the later checks.
					if (status.contains("UnknownAccount")) return new Pair<Integer, Date>(VERIFY_FAILED_UNKNOWN_ACCOUNT, null);
					if (status.contains("PayingAccount") && status.indexOf(9) > -1) {
						// The second field is Unix seconds scaled to milliseconds: a field of 60
						// gives new Date(60000).
						Date expiration = new Date(Long.parseLong(status.split("\t")[1]) * 1000l);
						Log.i("trainchinese", "[[ Upgraded app will expire on " + expiration + " ]]");
						return new Pair<Integer, Date>(VERIFY_SUCCEEDED_PAYING_ACCOUNT, expiration);
					}
					return status.contains("FreeAccount") ? new Pair<Integer, Date>(VERIFY_SUCCEEDED_FREE_ACCOUNT, null) : new Pair<Integer, Date>(VERIFY_FAILED_SERVER, null);
				}
				catch (IOException ignorable) {
					return new Pair<Integer, Date>(VERIFY_FAILED_NETWORK, null);
				}
				finally {
					// Runs on every exit, including the early returns for cancellation.
					client.getConnectionManager().shutdown();
				}
			}

			@Override
			protected void onPostExecute(final Pair<Integer, Date> result) {
				try {
					progressDialog.dismiss();
				} catch (Exception ignorable) {}
				if (result == null) return; // dialog has been cancelled
				listener.onVerificationFinished(result.first, username, password, result.second);
			}
		};

		progressDialog.setCancelable(true);
		progressDialog.setMessage(context.getString(R.string.app_gallery_upgrade_connecting));
		// The task starts only once the dialog is visible, so the dialog is up before any network
		// work begins.
		progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// From API 11 the pool executor runs this task alongside other AsyncTasks instead
				// of queueing on the serial default.
				if (Build.VERSION.SDK_INT >= 11) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else {
					task.execute();
				}
			}
		});
		// Cancelling the dialog cancels the task with interruption; onCancelled then reports it.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
		progressDialog.show();
	}

	private static final String EXPIRY_PREF_KEY = "quanetia.appgallery.expiration";

	/**
	 * Registers when the upgrade expires. Pass null to clear.
	 *
	 * @param expirationOrNull
	 */

	public static void registerUpgradeExpiration(Context context, Date expirationOrNull) {
		// -1 marks that no expiry is registered, which hasRegisteredUpgradeExpired reads as not
		// expired; commit writes synchronously.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(EXPIRY_PREF_KEY, expirationOrNull == null ? -1 : expirationOrNull.getTime()).commit();
	}

	/**
	 * Returns true if the registered upgrade expiry lies before the current time.
	 *
	 * @param resetExpirationIfItHas Calls registerUpgradeExpiration if the expiry is in the past.
	 */

	public static boolean hasRegisteredUpgradeExpired(Context context, boolean resetExpirationIfItHas) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long expiryAsUTCMillis = prefs.getLong(EXPIRY_PREF_KEY, -1);
		// No registered expiry counts as not expired.
		if (expiryAsUTCMillis == -1) return false;

		Date date = new Date();
		// Strictly later: an expiry equal to the current time is still valid.
		if (date.getTime() > expiryAsUTCMillis) {
			if (resetExpirationIfItHas) {
				registerUpgradeExpiration(context, null);
			}
			return true;
		}
		return false;
	}

	/**
	 * Opens a dialog allowing the user to enter their TrainChinese username and password to get a full upgrade.
	 *
	 * @param context
	 * @param variant Pass one of the TCAppGalleryActivity.VARIANT_* constants, referring to your parent app's name.
	 * @param subUpgradeListener
	 */

	public static void openUpgradeWithAccount(final Context context, final int variant, final SubscriberUpgradeListener subUpgradeListener) {
		// Opens the dialog with empty fields.
		openUpgradeWithAccount(context, variant, subUpgradeListener, null, null);
	}

	/**
	 * Opens a dialog allowing the user to enter their TrainChinese username and password to get a full upgrade.
	 *
	 * @param context
	 * @param variant Pass one of the TCAppGalleryActivity.VARIANT_* constants, referring to your parent app's name.
	 * @param subUpgradeListener
	 * @param username Prefilled username, or null.
	 * @param password Prefilled password, or null.
	 */

	public static void openUpgradeWithAccount(final Context context, final int variant, final SubscriberUpgradeListener subUpgradeListener, String username, String password) {
		removePackagesAndSetAppIDOnce(context, variant);
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ScrollView scrollView = new ScrollView(context);
		final LinearLayout commonLayout = (LinearLayout)li.inflate(R.layout.app_gallery_account_dialog, null);
		scrollView.addView(commonLayout);

		final EditText editPassword = (EditText)commonLayout.findViewById(R.id.editPassword);

		final CheckBox checkPassword = (CheckBox)commonLayout.findViewById(R.id.checkPassword);

		// Prefilled values are used when the dialog reopens after a failed attempt.
		if (username != null) ((EditText)commonLayout.findViewById(R.id.editUsername)).setText(username);
		if (password != null) editPassword.setText(password);

		// The show-password box is offered only when the password starts empty, so a prefilled
		// password cannot be revealed; clearing the field brings the box back through the watcher
		// below.
		checkPassword.setEnabled(editPassword.length() == 0);
		checkPassword.setVisibility(checkPassword.isEnabled() ? View.VISIBLE : View.GONE);
		checkPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				editPassword.setInputType(checked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				// Puts the cursor back at the end after the input type change.
				editPassword.setSelection(editPassword.length());
			}
		});
		// The watcher is needed only when the box started hidden; it enables the box the first
		// time the field becomes empty.
		if (!checkPassword.isEnabled()) editPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				if (!checkPassword.isEnabled() && editPassword.length() == 0) {
					checkPassword.setEnabled(true);
					checkPassword.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

			@Override
			public void afterTextChanged(Editable editable) {}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(scrollView);
		builder.setCancelable(false);
		final AlertDialog alertDialog = builder.create();
		final String languageCode = context.getString(R.string.app_gallery_language_code);
		final View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				int id = v.getId();
				if (id == R.id.btnAccount) {
					alertDialog.dismiss();
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.langapp.example")));
				}
				else if (id == R.id.btnInstall) {
					alertDialog.dismiss();
					// Main-app package for the UI language: en gives the base name, ru gives
					// com.quanetia.trainchinese.ru.
					final String appUrl = "com.quanetia.trainchinese" + (languageCode.equals("en") ? "" : "." + languageCode);
					openStore(context, appUrl, variant);
				}
				else if (id == R.id.btnCancel) {
					alertDialog.dismiss();
				}
				else if (id == R.id.btnSubmit) {
					String username = v.getId() == R.id.btnSubmit ? ((EditText)commonLayout.findViewById(R.id.editUsername)).getText().toString() : "";
					String password = v.getId() == R.id.btnSubmit ? ((EditText)commonLayout.findViewById(R.id.editPassword)).getText().toString() : "";
					// Empty fields show an alert and leave this dialog open for correction.
					if (username.length() == 0 || password.length() == 0) {
						upgradeAlert(context, R.string.app_gallery_verify_failed_empty, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
					}
					else {
						alertDialog.dismiss();
						// Timeout 0 waits without limit; the user can still cancel from the
						// progress dialog, and that cancellation does nothing here.
						verifyAccountDetails(context, variant, username, password, 0, new VerificationListener() {
							@Override
							public void onVerificationFinished(final int registrationResult, final String username, final String password, final Date expirationOrNull) {
								final int id;
								// Unexpected codes fall through to the network message.
								switch (registrationResult) {
									case VERIFY_SUCCEEDED_PAYING_ACCOUNT: id = R.string.app_gallery_verify_succeeded_paid; break;
									case VERIFY_SUCCEEDED_FREE_ACCOUNT: id = R.string.app_gallery_verify_succeeded_free; break;
									case VERIFY_FAILED_UNKNOWN_ACCOUNT: id = R.string.app_gallery_verify_failed_user; break;
									case VERIFY_FAILED_SERVER: id = R.string.app_gallery_verify_failed_server; break;
									case VERIFY_FAILED_NETWORK: default: id = R.string.app_gallery_verify_failed_network; break;
								}
								final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										// The listener is told only after the user closes the
										// result alert. Success means a paying account; free
										// accounts report failure without reopening, while other
										// failures reopen the dialog prefilled with what was
										// typed.
										if (registrationResult == VERIFY_SUCCEEDED_PAYING_ACCOUNT) {
											subUpgradeListener.onSubUpgraded(SUB_UPGRADE_VERIFY, true, username, password, expirationOrNull);
										}
										else {
											subUpgradeListener.onSubUpgraded(SUB_UPGRADE_VERIFY, false, username, password, expirationOrNull);
											if (registrationResult != VERIFY_SUCCEEDED_FREE_ACCOUNT) {
												// Give the user a chance to try again
												openUpgradeWithAccount(context, variant, subUpgradeListener, username, password);
											}
										}
									}
								};
								upgradeAlert(context, id, listener);
							}

							@Override
							public void onVerificationCancelled() {}
						});
					}
				}
			}
		};
		// One listener serves all four buttons and switches on the view id.
		Button btn = (Button)commonLayout.findViewById(R.id.btnAccount); btn.setOnClickListener(listener);
		btn = (Button)commonLayout.findViewById(R.id.btnInstall); btn.setOnClickListener(listener);
		btn = (Button)commonLayout.findViewById(R.id.btnSubmit); btn.setOnClickListener(listener);
		btn = (Button)commonLayout.findViewById(R.id.btnCancel); btn.setOnClickListener(listener);
		alertDialog.show();
	}

	/**
	 * Hashes with an empty second part; deviceIdentifier uses this.
	 */
	public static String hashSingleStringForServer(String string) {
		return hashTwoStringsForServer(string, "");
	}

	/**
	 * Surrounds the inputs with fixed strings, hashes the UTF-8 bytes with SHA-256 and returns 64
	 * lowercase hex characters; returns null if the algorithm or the encoding is unavailable.
	 */
	public static String hashTwoStringsForServer(String one, String two) {
		String string = "maple grove gardens" + one + "block 7 room 204" + two;
		try {
			byte[] bytes = MessageDigest.getInstance("SHA-256").digest(string.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException nsae) {
			return null;
		}
		catch (UnsupportedEncodingException usee) {
			return null;
		}
	}
}
