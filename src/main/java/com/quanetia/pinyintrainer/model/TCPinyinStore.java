/*
 * Loads a list of pinyin sounds from an asset index file and draws random tests from it.
 * readPinyinIndex fills the full sound list and, for single-syllable lines, a map from initial to
 * converted pinyin. It must run before randomPinyinWords or generateTest, since randomPinyinWords
 * returns null while the list is empty. generateTest repeats random draws until every word has
 * enough alternatives of the requested kind, then builds a TCPinyinTest whose sound path starts
 * with the index file's folder. getShared keeps one instance in a static field.
 */
package com.quanetia.pinyintrainer.model;

import android.content.Context;

import com.quanetia.pinyintrainer.utils.TCStringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class TCPinyinStore {
	
	private static final String PINYIN_SOUND_SEPARATOR = "";
	/**
	 * A zero-width split after each tone digit 1–5, which keeps the digit with its syllable:
	 * ni3hao3 splits into ni3 and hao3.
	 */
	private static final String PINYIN_SOUND_SPLIT_PATTERN = "(?<=[1-5])"; 
	private static final String PINYIN_SOUND_AUDIO_EXTENSION = ".mp3";
	
		/**
		 * Folder part of the index path, set by readPinyinIndex and put in front of every test's
		 * sound file.
		 */
		private String pinyinSoundsPath = null;
		private List<String> allPinyinSounds = new ArrayList<String>();
		/**
		 * Holds only single-syllable sounds, keyed by getInitialForPinyin and stored in
		 * getPinyinFromNumeric form; generateTest passes this map to
		 * getAlternativeInitialsForWord.
		 */
		private HashMap<String,List<String>> allPinyinWordsByInitial = new HashMap<String,List<String>>();
	
	private Context context;
	
	private static TCPinyinStore sharedPinyinStore = null;
	
	public TCPinyinStore ( Context appContext ) {
		this.context = appContext;
	}
	
	/**
	 * Only the first call's context is kept; later calls return the same instance whatever context
	 * they pass.
	 */
	public static TCPinyinStore getShared( Context appContext ) {
		if ( sharedPinyinStore == null )
			sharedPinyinStore = new TCPinyinStore( appContext );
		return sharedPinyinStore;
	}

	public void readPinyinIndex( String indexFilePath ) throws IOException, NullPointerException {

		BufferedReader reader = new BufferedReader( new InputStreamReader( context.getAssets().open( indexFilePath ) ) );
		
		this.pinyinSoundsPath = indexFilePath.split( "/" )[0] + "/";
		
		Pattern p = Pattern.compile( PINYIN_SOUND_SPLIT_PATTERN );
		
		// Cleared first, so reading another index replaces the data instead of adding to it.
		allPinyinSounds.clear();
		allPinyinWordsByInitial.clear();
		
		String line;
		
		while ( (line = reader.readLine() ) != null ) {
			
			allPinyinSounds.add( line );
			
			String[] wds = p.split( line );
			
			// Lines that split into one syllable are also grouped by initial; longer sounds are
			// kept only in allPinyinSounds.
			if ( wds.length == 1 ) {
				
				String initial = TCStringUtils.getInitialForPinyin( line );
				
				String pinyin = TCStringUtils.getPinyinFromNumeric( line );
				
				if ( ! allPinyinWordsByInitial.containsKey( initial ) )
					allPinyinWordsByInitial.put( initial, new ArrayList<String>( Arrays.asList( new String[] { pinyin } ) ) );
				else
					allPinyinWordsByInitial.get( initial ).add( pinyin );
				
			}
			
		}

		reader.close();
		
	}
	
	public HashMap<String,List<String>> getPinyinsByInitial() {
		return allPinyinWordsByInitial;
	}
	
	public static String[] pinyinWordsFromSound( String pinyinSound ) {
		String[] pinyinWords = pinyinSound.split( PINYIN_SOUND_SPLIT_PATTERN );
		for ( int i = 0; i < pinyinWords.length; i++ )
			pinyinWords[i] = TCStringUtils.getPinyinFromNumeric( pinyinWords[i] );
		return pinyinWords;
	}
	
	public static String soundFromPinyin( String pinyin ) {
		return soundFromPinyinWords( pinyin.split( PINYIN_SOUND_SPLIT_PATTERN ) );
	}
	
	public static String soundFromPinyinWords( String[] pinyinWords ) {
		StringBuilder s = new StringBuilder();
		for ( String pinyinWord : pinyinWords ) {
			// Words that already end in a tone number are kept; others are converted to numeric
			// form, with ü written as v.
			if ( TCStringUtils.endsWithToneNumber( pinyinWord ) )
				s.append( pinyinWord );
			else
				s.append( TCStringUtils.getNumericFromPinyin( pinyinWord ).replace( "ü", "v" ) );
			s.append( PINYIN_SOUND_SEPARATOR );
		}
		s.setLength( s.length() - PINYIN_SOUND_SEPARATOR.length() ); // strip last delimiter
		return s.toString();
	}
	
	/**
	 * Returns null only when no index has been loaded.
	 */
	public String[] randomPinyinWords ( int numWordsMin, int numWordsMax, boolean allowNeutralTonedSingleWords ) {
		
		String[] pinyinWords = null;
		
		int n = allPinyinSounds.size();
		
		if ( n == 0 )
			return null;
		
		int iterations = 0;
		
		while ( true ) {
			
			// Each pass draws uniformly from all loaded sounds, and repeats are allowed.
			int i = (int) ( Math.random() * n );
			String pinyinSound = allPinyinSounds.get( i );
			
			pinyinWords = pinyinWordsFromSound( pinyinSound ); 
			
			iterations++;
			
			// After 1000 draws the loop stops with the current draw, which is not checked against
			// the conditions below.
			if ( iterations > 1000 )
				break;
			
			// condition #1 (word number range)
			if ( pinyinWords.length < numWordsMin || pinyinWords.length > numWordsMax ) {
				continue;
			}
			
			// condition #2 (words must be different)
			if ( pinyinWords.length >= 2 && pinyinWords[0].equals(pinyinWords[1]) ) {
				continue;
			}
			
			// condition #3 (neut tones)
			if ( !allowNeutralTonedSingleWords && pinyinWords.length == 1 && TCStringUtils.getToneNumber( pinyinSound ) == 5 ) {
				continue;
			}
			
			break;
			
		}
		
		return pinyinWords;
		
	}
	
	public TCPinyinTest generateTest( int numWordsMin, int numWordsMax, int alternativesType, final HashMap<String,List<String>> wordAlternatives, int wordAlternativesMin, int wordAlternativesMax ) throws TCPinyinStoreException {
		
		boolean valid = false;
		
		String[] pinyinWords = null;
		
		while ( true ) {
			
			valid = false;
			
			pinyinWords = randomPinyinWords( numWordsMin, numWordsMax, false );
			
			if ( wordAlternatives != null ) {
				
				// Cleared on every attempt, so entries from a rejected set of words do not remain.
				wordAlternatives.clear();
				
				for ( String myWord : pinyinWords ) {
					
					List<String> wordAlternativesList = null;
					
					switch ( alternativesType ) {
						
						case TCPinyinTest.ALTERNATIVE_TONES:
							
							wordAlternativesList = Arrays.asList(
									TCStringUtils.getAlternativeTonesForWord( myWord,
											( pinyinWords.length > 1 ),
											false ) );
							break;
						
						case TCPinyinTest.ALTERNATIVE_INITIALS:
							wordAlternativesList = Arrays.asList(
									TCStringUtils.getAlternativeInitialsForWord( myWord, allPinyinWordsByInitial ) );
							break;
						
						default:
							throw new TCPinyinStoreException();
					
					}
					
					// mix list and add appropriate sublist
					
					int alternatives = wordAlternativesList.size();
					
					// One word with too few alternatives rejects the whole draw: valid is false,
					// and the outer loop draws new words.
					if ( alternatives < wordAlternativesMin ) {
						valid = false;
						break;
					}
					
					// Arrays.asList gives a fixed-size list, which shuffle can still reorder in
					// place.
					Collections.shuffle( wordAlternativesList );
					
					int maxAlternatives = Math.min( wordAlternativesMax, alternatives );
					
					wordAlternatives.put(
							myWord,
							wordAlternativesList.subList( 0, maxAlternatives - 1 ) );
					
					valid = true;
					
				}
				
			} else
				valid = true;
			
			if ( valid )
				break;
			
		}
		
		// The sound path is the index folder, then soundFromPinyinWords of the drawn words, then
		// the .mp3 extension.
		return new TCPinyinTest( Arrays.asList( pinyinWords ),
				this.pinyinSoundsPath + soundFromPinyinWords( pinyinWords ) + PINYIN_SOUND_AUDIO_EXTENSION,
				alternativesType );
		
	}
	
	/**
	 * Thrown by generateTest when alternativesType is neither ALTERNATIVE_TONES nor
	 * ALTERNATIVE_INITIALS.
	 */
	public class TCPinyinStoreException extends Exception {
		private static final long serialVersionUID = -8116952532827694590L;
	}

}
