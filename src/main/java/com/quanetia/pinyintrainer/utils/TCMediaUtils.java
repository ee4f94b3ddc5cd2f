/*
 * Plays audio through one shared static MediaPlayer and also offers storage helpers: free-space
 * queries, a mount check, app storage paths and recursive delete. Each play call first discards
 * the current player and builds a new one, so starting a sound stops whatever was playing.
 * setDataSource, prepare and start then run in that order on the calling thread, as the player's
 * state machine requires.
 */
package com.quanetia.pinyintrainer.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class TCMediaUtils {
	
	private static MediaPlayer player;
	
	/**
	 * reset can throw IllegalStateException in some player states; it is ignored so release still
	 * runs and the old player is dropped.
	 */
	private static void recreatePlayer() {
		if(player != null) {
			try {
				player.reset();
			} catch (IllegalStateException ise) {
				// already reset-ed
			}
			player.release();
			player = null;
		}
		player = new MediaPlayer();
	}
	
	public static boolean playAudioFromFileDescriptor(FileDescriptor FD) throws IllegalArgumentException, IllegalStateException, IOException {
		recreatePlayer();
		player.setDataSource(FD);
		player.prepare();
		player.start();
		return true;
	}
	
	public static boolean playAudioFile(File mp3File) throws IllegalArgumentException, IllegalStateException, IOException {
		// The player keeps its own copy of the descriptor, so the stream is closed once it is set.
		try (FileInputStream fis = new FileInputStream(mp3File)) {
			return playAudioFromFileDescriptor(fis.getFD());
		}
	}

	public static void playAudioFromAssetFileDescriptor(AssetFileDescriptor afd) throws IllegalArgumentException, IllegalStateException, IOException {
		recreatePlayer();
		// The descriptor can cover a larger file, so the offset and length pick out only this
		// asset's bytes.
		player.setDataSource(afd.getFileDescriptor(), 
			afd.getStartOffset(), 
			afd.getLength());
		player.prepare();
		player.start();
	}
	
	public static long freeInternalSpace() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
		// 4096000.
		return availableBlocks * blockSize;
	}
	
	public static long freeExternalSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}
	
	public static boolean externalStorageAvailableAndWriteable() {
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public static String pathToInternalStorage(Context context, String name) {
		File dir = context.getDir(name, Context.MODE_PRIVATE);
		return dir.getAbsolutePath() + "/";
	}
	
	public static String pathToExternalStorage(Context context, String name) {
		File dir = Environment.getExternalStorageDirectory();
		// Built by hand as root/Android/data/package/files/name/; unlike getDir in
		// pathToInternalStorage, this creates no directory.
		return dir.getAbsolutePath() + "/Android/data/" + 
			context.getPackageName() + "/files/" + name + "/";
	}
	
	public static boolean deleteFileOrDirectory(File fileOrDirectory) {
	    boolean deleted = true;
	    
	    if(!fileOrDirectory.exists())
	    	return false;
	    
	    boolean isDir = fileOrDirectory.isDirectory();
	    if (!isDir)
	    	return fileOrDirectory.delete();
	
    	// Children go first because File.delete fails on a non-empty directory; one failure clears
    	// deleted, but the walk continues.
    	for (File child : fileOrDirectory.listFiles())
    		deleted &= deleteFileOrDirectory(child);
	    
    	return fileOrDirectory.delete() && deleted;
	}
}
