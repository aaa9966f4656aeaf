/*
 * Holds one report prompt parsed from JSON and writes its answer as a "prm" XML element through
 * JsonWriter. The element's body depends on the answer mode: static answers come from the prompt's
 * own elements, and dynamic ones from the caller's selection map. PromptAnswers separately reads
 * an answers XML string with a pull parser and decides, from its answer count and modes, whether
 * the prompt must be shown.
 */
package app.report;

import android.util.Pair;
import android.util.Xml;

import app.logging.AppLog;
import app.json.JsonWriteException;
import app.json.JsonWriter;

import com.ralrerix.android.MstrApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/** A report prompt read from JSON, whose answer is written out as XML. */
public class Prompt implements Serializable {
	public String promptId;

	// The "m" values "1" to "8" map in order to the constants after EnumAnswerModeNONE
	public enum AnswerMode {
		EnumAnswerModeNONE,
		EnumAnswerModeSamePrompt,
		EnumAnswerModeDoNotAnswer,
		EnumAnswerModeClose,
		EnumAnswerModeDynamic,
		EnumAnswerModeStatic,
		EnumAnswerModeCurrentUnit,
		EnumAnswerModeAllValidUnits,
		EnumAnswerModeDefaultAnswer
	};
	
	public AnswerMode answerMode;	// derived from the "m" value
	public String mode;			// raw "m" value, written back as "am"
	public int type;				// "pt" value
	public String originType;		// "t" of the "po" object
	public String originId;		// "did" of the "po" object
	public String filterId;		// "bfi" value, nullable
	public ArrayList<String> units;	// ids of the "dunits" entries
	public ArrayList<Pair<String,String>> elements;	// id and name of the "es" entries

	/**
	 * parseJson must run first, because promptId, mode and answerMode come from it; a null
	 * answerMode makes the switch throw NullPointerException. multiSelected is read only in
	 * dynamic mode.
	 */
	public void writeXml(JsonWriter jw, Map<String, String> multiSelected) throws JsonWriteException {
		jw.startTag("prm");
		jw.addAttribute("id", promptId);
		jw.addAttribute("am", mode);
		jw.addIntAttribute("pt", type);
		if (originId!=null) {
			jw.addAttribute("orid", originId);
		}
		if (originType!=null) {
			jw.addAttribute("ortp", originType);
		}
		
		// Modes other than static and dynamic write an empty "prm" element that carries only its
		// attributes.
		switch (answerMode) {
		case EnumAnswerModeStatic:
			jw.startTag("pa");
			jw.addAttribute("ia", "1");
			jw.startTag("es");
			jw.addAttribute("dispForms", "");
			if (elements != null)
				for (int i = 0; i < elements.size(); i++) {
					jw.startTag("e");
					jw.addAttribute("ei", elements.get(i).first);
					jw.addAttribute("disp_n", elements.get(i).second);
					jw.addAttribute("emt", "1");
					jw.endTag();
				}
			jw.endTag();
			jw.endTag();
			break;
		case EnumAnswerModeDynamic:
			// Only the selections whose key contains the origin id are written
			if (type == 1) {
				for (String eId : multiSelected.keySet()) {
					if (eId != null && eId.contains(originId)) {
						jw.startTag("pa");
						jw.addAttribute("ia", "1");
						jw.writeRaw(multiSelected.get(eId));
						jw.endTag();
					}
				}
			}
			else {
				jw.startTag("pa");
				jw.addAttribute("ia", "1");
				jw.startTag("es");
				jw.addAttribute("dispForms", "");
				for (String eId : multiSelected.keySet()) {
					if (eId != null && eId.contains(originId)) {
						jw.startTag("e");
						jw.addAttribute("ei", eId);
						jw.addAttribute("disp_n", multiSelected.get(eId));
						jw.addAttribute("emt", "1");
						jw.endTag();
					}
				}
				jw.endTag();
				jw.endTag();
			}
			break;
		}
		
		jw.endTag();
	}
	
	/** Initializes this prompt from its JSON form. */
	public void parseJson(JSONObject prompt) {
		// Missing numbers read as 0; missing strings read as empty through optString, except
		// "bfi", which defaults to null.
		type = prompt.optInt("pt");
		promptId = prompt.optString("pid");
		mode = prompt.optString("m");
		filterId = prompt.optString("bfi", null);
		// A missing "m" gives "", which parseAnswerMode maps to NONE; "5" maps to static.
		answerMode = parseAnswerMode(mode);
		JSONArray jsonUnits = prompt.optJSONArray("dunits");
		// units is null, not empty, when "dunits" is absent.
		if (jsonUnits == null) {
			units = null;
		} else {
			units = new ArrayList<>();
			for (int i = 0, iend = jsonUnits.length(); i<iend; i++) {
				JSONObject jsonUnit = jsonUnits.optJSONObject(i);
				units.add(jsonUnit.optString("id"));
			}
		}
	
		JSONObject originElement = prompt.optJSONObject("po");
		// Without "po", originId and originType keep their earlier values, which are null on a new
		// prompt.
		if (originElement!=null) {
			originId = originElement.optString("did");
			originType = originElement.optString("t");
		}
		
		JSONArray jsonElements = prompt.optJSONArray("es");
		if (jsonElements != null) {
			elements = new ArrayList<>();
			for (int i = 0, iend = jsonElements.length(); i<iend; i++) {
				JSONObject jsonElement = jsonElements.optJSONObject(i);
				elements.add(Pair.create(jsonElement.optString("id"), jsonElement.optString("n")));
			}
		} else
			elements = null;
	}

	public static class PromptAnswers {
		int answerCount = -1;	// "aopam" value, -1 until parsed
		List<Integer> answerModes;	// "am" values of the "prm" tags
		
		public PromptAnswers() {
			answerModes = new ArrayList<>();
		}
		
		/**
		 * Returns null only for null input. A parse error is logged and ignored, and whatever was
		 * read so far is returned.
		 */
		public static PromptAnswers parseXml(String promptAnswersXml) {
			if (promptAnswersXml == null)
				return null;
			PromptAnswers result = new PromptAnswers();
			
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(promptAnswersXml.getBytes("UTF-8"));
	
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(is, null);
	
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "hl");
				// A missing "aopam" makes parseInt throw, which ends parsing and leaves
				// answerCount at -1.
				result.answerCount = Integer.parseInt(parser.getAttributeValue(null, "aopam"));
				
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "prms");
				// Go through all prompts and read their answer modes
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG && "prm".equalsIgnoreCase(parser.getName())) {
						result.answerModes.add(Integer.parseInt(parser.getAttributeValue(null, "am")));
					}
				}
				
			} catch (Exception ex) {
				AppLog.ignore(ex);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ex) {
						AppLog.ignore(ex);
					}
				}
			}
			
			return result;
		}
		
		/** Whether this prompt describes any answers at all. */
		public boolean hasAnswers() {
			return (answerModes.size() > 0);
		}

		/** Whether the user should be shown the prompt. */
		public boolean requiresPrompt() {
			// answerCount is compared with enum ordinals: with no modes and a count of 2
			// (DoNotAnswer), no prompt is needed.
			if (!hasAnswers() && answerCount == AnswerMode.EnumAnswerModeDoNotAnswer.ordinal())
				return false;
				
			// Any count other than 8 (DefaultAnswer) requires the prompt whenever the application
			// reports online access.
			if (answerCount != AnswerMode.EnumAnswerModeDefaultAnswer.ordinal() && MstrApplication.getInstance().isOnlineAccessible())
				return true; 
			
			// Reached offline or with a count of 8. A mode of 3, 6 or 7 still requires the prompt,
			// and a mode of 2 does so only when online, which here means the count was 8.
			for (Integer answerMode : answerModes) {
				if ((answerMode == AnswerMode.EnumAnswerModeDoNotAnswer.ordinal() && MstrApplication.getInstance().isOnlineAccessible()) || answerMode == AnswerMode.EnumAnswerModeClose.ordinal()
						|| answerMode == AnswerMode.EnumAnswerModeCurrentUnit.ordinal() || answerMode == AnswerMode.EnumAnswerModeAllValidUnits.ordinal())
					return true;
			}
			
			return false;
		}
	}

	/**
	 * Matches the exact strings "1" to "8"; null, "", "0", "9" or any other text give NONE.
	 */
	public static AnswerMode parseAnswerMode(String mode) {
		AnswerMode answerMode = AnswerMode.EnumAnswerModeNONE;
		if (mode == null)
			return answerMode;// no "m" value, NONE

		if (mode.equalsIgnoreCase("1"))
			answerMode = AnswerMode.EnumAnswerModeSamePrompt;
		else if (mode.equalsIgnoreCase("2"))
			answerMode = AnswerMode.EnumAnswerModeDoNotAnswer;
		else if (mode.equalsIgnoreCase("3"))
			answerMode = AnswerMode.EnumAnswerModeClose;
		else if (mode.equalsIgnoreCase("4"))
			answerMode = AnswerMode.EnumAnswerModeDynamic;
		else if (mode.equalsIgnoreCase("5"))
			answerMode = AnswerMode.EnumAnswerModeStatic;
		else if (mode.equalsIgnoreCase("6"))
			answerMode = AnswerMode.EnumAnswerModeCurrentUnit;
		else if (mode.equalsIgnoreCase("7"))
			answerMode = AnswerMode.EnumAnswerModeAllValidUnits;
		else if (mode.equalsIgnoreCase("8"))
			answerMode = AnswerMode.EnumAnswerModeDefaultAnswer;
		return answerMode;
	}
}
