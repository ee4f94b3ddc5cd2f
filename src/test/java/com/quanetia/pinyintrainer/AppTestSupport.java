package com.quanetia.pinyintrainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quanetia.pinyintrainer.model.TCPinyinStore;
import com.quanetia.pinyintrainer.utils.TCMediaUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts the app as Android does and reads what the tests check through its private state. */
public final class AppTestSupport {
    /** The data sources the media player was handed, in order. */
    public static final List<DataSource> played = new ArrayList<>();

    private AppTestSupport() {}

    /** Clears the shared store and readies the media player for the app's sounds. */
    public static void reset() throws Exception {
        setStatic(TCPinyinStore.class, "sharedPinyinStore", null);
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    /** Starts the manifest's launcher activity from the launcher intent. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws Exception {
        reset();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's delays run out, as that much time passing would. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Whether the last sound played is the asset at that path, told apart by its place in the resource apk. */
    public static boolean lastPlayed(Context context, String assetPath) throws Exception {
        String source = (String) get(played.get(played.size() - 1), "dataSource");
        return source.endsWith(String.valueOf(context.getAssets().openFd(assetPath).getStartOffset()));
    }

    public static MediaPlayer player() throws Exception {
        return (MediaPlayer) getStatic(TCMediaUtils.class, "player");
    }

    public static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
