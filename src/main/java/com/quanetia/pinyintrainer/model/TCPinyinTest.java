/*
 * Holds one pinyin listening question: the candidate pinyin words, the sound to play, the kind of
 * alternatives offered (tones or initials) and, once answered, a result code with optional notes.
 * Instances pass between Android components as a Parcelable and are saved and restored as JSON.
 * Both paths carry the same five fields, so a result stored with setResult survives either round
 * trip.
 */
package com.quanetia.pinyintrainer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCPinyinTest implements Parcelable {
	
	public final static int ALTERNATIVE_TONES = 0;
	public final static int ALTERNATIVE_INITIALS = 1;
	
	public final static int RESULT_NONE = 0;
	public final static int RESULT_PASSED = 1;
	public final static int RESULT_FAILED = 2;

	private List<String> pinyinWords;
	private String sound;
	private int alternativesType;
	private int result;
	private String resultNotes;

	public TCPinyinTest(List<String> pinyinWords, String sound, int alternativesType) {
		result = RESULT_NONE;
		this.pinyinWords = pinyinWords;
		this.sound = sound;
		this.alternativesType = alternativesType;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value.
	 */
	private TCPinyinTest(Parcel in) {
		result = RESULT_NONE;
		pinyinWords = new ArrayList<>();
		in.readStringList(pinyinWords);
		sound = in.readString();
		alternativesType = in.readInt();
		result = in.readInt();

		try{
			resultNotes = in.readString();
		}catch(Exception e){
			resultNotes = null;
		}
	}

	/**
	 * Compares only the sound, so tests with different words or results still match when their
	 * sounds are equal.
	 */
	public boolean equals(TCPinyinTest another) {
		return this.sound.equals(another.getSound());
	}

	public List<String> getPinyinWords() {
		return pinyinWords;
	}

	public String getSound() {
		return sound;
	}

	public int getAlternativesType() {
		return alternativesType;
	}

	public int getResult() {
		return result;
	}

	public String getResultNotes() {
		return resultNotes;
	}

	/**
	 * Returns this so the call can be chained after the constructor, as fromJSONObject does.
	 */
	public TCPinyinTest setResult(int result, String resultNotes) {
		this.result = result;
		this.resultNotes = resultNotes;
		return this;
	}

	/**
	 * JSONObject.put drops the key when resultNotes is null, and fromJSONObject handles that case
	 * with has(); any rejected value gives null instead of an object.
	 */
	public JSONObject toJSONObject() {
		try {
			return new JSONObject().put("pinyinWords", new JSONArray(pinyinWords))
			.put("sound", sound)
			.put("alternativesType", alternativesType)
			.put("result", result)
			.put("resultNotes", resultNotes);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static TCPinyinTest fromJSONObject(JSONObject obj) {
		try {
			List<String> pinyinWords = new ArrayList<>();
			JSONArray array = obj.getJSONArray("pinyinWords");
			// Entries are read back with toString, so a non-string entry becomes its text form.
			for (int i = 0; i < array.length(); i++)
				pinyinWords.add(array.get(i).toString());
			return new TCPinyinTest(pinyinWords,
				obj.getString("sound"), 
				obj.getInt("alternativesType"))
			.setResult(obj.getInt("result"),
				obj.has("resultNotes") ? obj.getString("resultNotes") : null);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final Parcelable.Creator<TCPinyinTest> CREATOR = new Parcelable.Creator<TCPinyinTest>() {
		@Override
		public TCPinyinTest createFromParcel(Parcel in) {
			return new TCPinyinTest(in);
		}

		@Override
		public TCPinyinTest[] newArray(int size) {
			return new TCPinyinTest[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringList(pinyinWords);
		out.writeString(sound);
		out.writeInt(alternativesType);
		out.writeInt(result);
		out.writeString(resultNotes);
	}
}
