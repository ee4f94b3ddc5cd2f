/*
 * Robolectric tests of TCMediaUtils: free internal space measured on a shadowed file system, the
 * internal and external storage paths built for a name, recursive deletion of a small tree, and
 * playback of a copied asset through the player that AppTestSupport records.
 */
package com.quanetia.pinyintrainer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.quanetia.pinyintrainer.AppTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class TCMediaUtilsTest {

    @Test
    public void freeSpaceAndStoragePathsAndRecursiveDelete() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The arguments are the path, total, free and available block counts; 500 available blocks
        // times the shadow's 4096-byte block size gives 2,048,000 bytes, so the method counts
        // available blocks, not free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 500);
        assertEquals(500L * 4096, TCMediaUtils.freeInternalSpace());

        // Context.getDir prefixes the name with "app_", and the path must end in a slash so that a
        // file name can be appended directly.
        assertTrue(TCMediaUtils.pathToInternalStorage(context, "sounds").endsWith("/app_sounds/"));
        assertTrue(TCMediaUtils.pathToExternalStorage(context, "sounds").endsWith("/Android/data/com.quanetia.pinyintrainerlite/files/sounds/"));

        // The tree holds a nested directory with a file and a top-level file, so the delete has to
        // empty each directory before it can remove it.
        File root = Files.createTempDirectory("tree").toFile();
        new File(root, "a/b").mkdirs();
        new File(root, "a/b/c.mp3").createNewFile();
        new File(root, "d.txt").createNewFile();
        assertTrue(TCMediaUtils.deleteFileOrDirectory(root));
        assertFalse(root.exists());
        // A second delete of a root that no longer exists returns false.
        assertFalse(TCMediaUtils.deleteFileOrDirectory(root));
    }

    @Test
    public void playsAnAudioFile() throws Exception {
        // The reset clears the players recorded by earlier tests, so the count checked below
        // covers this one only.
        AppTestSupport.reset();
        Context context = RuntimeEnvironment.getApplication();
        // The asset is copied into the cache directory because playAudioFile takes a File, not an
        // asset path.
        File file = new File(context.getCacheDir(), "ma1.mp3");
        try (InputStream in = context.getAssets().open("pinyin/ma1.mp3"); FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        assertTrue(TCMediaUtils.playAudioFile(file));
        assertTrue(AppTestSupport.player().isPlaying());
        assertEquals(1, AppTestSupport.played.size());
    }
}
