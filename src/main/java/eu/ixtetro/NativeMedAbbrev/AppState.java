/*
 * Holds the position of one node in a browsed hierarchy as six integer keys plus its code, name
 * and browser mode. It also keeps static search state (keyword, exact flag, favourite, global
 * mode) that every instance shares. Instances are copied to reach a parent, written to an Intent
 * or Bundle under the var* key names, and read back from a Bundle. The keys build a SQL where
 * clause over columns ID1 to ID6, and the code and name build plain or styled titles.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

public class AppState {
	/**
	 * Static, so one keyword is shared by every AppState; setKeyword keeps both variants equal.
	 */
	private static String Keyword = ""; // keyword as it was entered
	private static String KeywordWithChrVersions = ""; // keyword variant used for queries
	private static boolean bExactSearch = false;
	public static int Favourite = 0;
	public static BrowserMode GlobalMode = BrowserMode.bmNormal; // bmSearch while search results are open
	public  static String varIcdSet = "IcdSet";
	public  static String varSection = "Section";
	public  static String varSubsection = "Subsection";
	public  static String varCategory = "Category";
	public  static String varItem = "Item";
	public  static String varKey5 = "Key5";
	public  static String varKey6 = "Key6";
	public  static String varSearchedKeyword = "SearchedKeyword";
	public  static String varFavourite = "SearchFavourite";
	public  static String varName = "Name";
	public  static String varCode = "Code";
	public  static String varMode = "Mode";
	
	public int IcdSet;
	public int Section; // the factual keys here, not the titles
	public int Subsection;
	public int Category;
	public int Item;
	public int Key5;
	public int Key6;
	public String Code;
	public String Name;
	public BrowserMode Mode;
	private Context context;

	public static void setKeyword (String value) {
		Keyword = value;
		KeywordWithChrVersions = Keyword;
	}
	public static String getKeyword(boolean forQuery) {
		return (forQuery ? AppState.KeywordWithChrVersions : AppState.Keyword);
	}
	
	
	AppState (Context contextOfActivity) {
		context = contextOfActivity;
		// IcdSet starts at -1 and the six keys at 0; IsKeyCodeValid treats both values as unset.
		IcdSet = -1;
		Section = 0;
		Subsection = 0;
		Category = 0;
		Item = 0;
		Key6 = 0;
		Key5 = 0;		
		Code = "";
		Name = "";
		Mode = BrowserMode.bmNormal;
	}
	/**
	 * Copies every instance field and shares the context, Name and Code references; the static
	 * search state is not per instance.
	 */
	AppState (AppState copyFrom) {
		this.context = copyFrom.context;
		this.IcdSet = copyFrom.IcdSet;
		this.Section = copyFrom.Section;
		this.Subsection = copyFrom.Subsection;
		this.Category = copyFrom.Category;
		this.Item = copyFrom.Item;
		this.Key5 = copyFrom.Key5;
		this.Key6 = copyFrom.Key6;
		this.Name = copyFrom.Name;
		this.Mode = copyFrom.Mode;
		this.Code = copyFrom.Code;
	}
	
	/**
	 * Writes the same keys and values as saveTo(Bundle), including the static Keyword and
	 * Favourite, so the receiver gets the current global search state.
	 */
	public void saveTo (Intent intent) {
		intent.putExtra(varIcdSet, IcdSet);
		intent.putExtra(varSection, Section);
		intent.putExtra(varSubsection, Subsection);
		intent.putExtra(varCategory, Category);
		intent.putExtra(varItem, Item);
		intent.putExtra(varKey5, Key5);
		intent.putExtra(varKey6, Key6);
		intent.putExtra(varSearchedKeyword, Keyword);
		intent.putExtra(varFavourite, Favourite);
		intent.putExtra(varName, Name);
		intent.putExtra(varCode, Code);
		intent.putExtra(varMode, toInt (Mode));
	}

	/**
	 * Must stay the inverse of toBrowserMode (bmNormal 0, bmFavourite 1, bmSearch 2); any other
	 * mode yields -1.
	 */
	private int toInt (BrowserMode mode) {
		int ret = -1;
		switch (mode) {
		case bmNormal:
			ret = 0;
			break;
		case bmFavourite:
			ret = 1;
			break;
		case bmSearch:
			ret = 2;
			break;
		}
		return ret;
	}
	/**
	 * Any value outside 0 to 2, such as -1 from toInt, falls back to bmNormal.
	 */
	private BrowserMode toBrowserMode (int mode) {
		BrowserMode ret = BrowserMode.bmNormal;
		switch (mode) {
		case 0:
			ret = BrowserMode.bmNormal;
			break;
		case 1:
			ret = BrowserMode.bmFavourite;
			break;
		case 2: 
			ret = BrowserMode.bmSearch;
			break;
		}
		return ret;
	}
	/**
	 * Mode is stored as the int from toInt, and loadFrom turns it back through toBrowserMode.
	 */
	public void saveTo (Bundle bundle) {
		bundle.putInt(varIcdSet, IcdSet);
		bundle.putInt(varSection, Section);
		bundle.putInt(varSubsection, Subsection);
		bundle.putInt(varCategory, Category);
		bundle.putInt(varItem, Item);
		bundle.putInt(varKey5, Key5);
		bundle.putInt(varKey6, Key6);
		bundle.putString(varSearchedKeyword, Keyword);
		bundle.putInt(varFavourite, Favourite);
		bundle.putString(varName, Name);
		bundle.putString(varCode, Code);
		bundle.putInt(varMode, toInt (Mode));
	}

	/**
	 * Missing int keys read as 0, missing Name or Code as null, and a missing Keyword as an empty
	 * string. Keyword and Favourite are static, so loading overwrites them for every instance,
	 * while KeywordWithChrVersions keeps its old value.
	 */
	public void loadFrom (Bundle bundle) {
		IcdSet = bundle.getInt(varIcdSet);
		Section = bundle.getInt(varSection);
		Subsection = bundle.getInt(varSubsection);
		Category = bundle.getInt(varCategory);
		Item = bundle.getInt(varItem);
		Key5 = bundle.getInt(varKey5);
		Key6 = bundle.getInt(varKey6);
		Keyword = bundle.getString(varSearchedKeyword, "");
		Favourite = bundle.getInt(varFavourite);
		Name = bundle.getString(varName);
		Code = bundle.getString(varCode);
		Mode = toBrowserMode(bundle.getInt(varMode));
	}
	
	/**
	 * A key part counts as set only when it is positive.
	 */
	public static boolean IsKeyCodeValid (int sKeyFragment) {
		return sKeyFragment > 0;
	}

	public static boolean SearchExact (boolean bExact) {
		bExactSearch = bExact;
		return bExact;
	}
	public static boolean IsExactSearch () {
		return bExactSearch;
	}
	
	/**
	 * When Section is 0 the stored Code field itself is cleared, so later reads of Code also see
	 * an empty string.
	 */
	private String getCode() {
		if (Section == 0)
			Code = "";
		return Code;
	}
	
	private String getName() { 
		String name;
		if (Name != null && Name.length() != 0) {
			name = Name;
		} else {
			name = "";
		}
		return name;
	}

	private String getPrefix () {
		return "";
	}
	
	@Override
	public String toString() {
		return toString(true, true);
	}
	
	/**
	 * Example with WithSetPrefix true, code "A01" and name "Cholera": getPrefix gives an empty
	 * string, so the title is " A01 Cholera". Then startPos is 0 and endPos is 0 + 1 + 3 = 4, so "
	 * A01" is drawn 1.5 times larger and bold.
	 */
	public SpannableString toSpannableString (boolean WithSetPrefix, boolean WithTextName, 
			boolean LargerName, boolean urlActive) {
		String prefix = getPrefix();
		String code = getCode();
		
		String title = "";
		if (WithSetPrefix)
			title += prefix + " ";	
		title += code;
		if (WithTextName)
			title += " " + getName();
		SpannableString spanTitle = new SpannableString(title);
		StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);	
		RelativeSizeSpan styleSize = new RelativeSizeSpan(1.5f);
			int startPos = -1;
			if (WithSetPrefix)
				startPos = prefix.length();
			if (startPos == -1)
				startPos = 0;
			// The extra 1 covers the space appended after the prefix.
			int endPos = startPos + (WithSetPrefix ? 1 : 0) + code.length();
			if (endPos == -1)
				endPos = title.length();
			spanTitle.setSpan(styleSize, startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE );	
			// LargerName only widens the bold span to the end of the title; the size span already
			// covers just the code.
			if (LargerName)
				endPos = title.length();
			spanTitle.setSpan(styleSpan, startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE );	
		return spanTitle;
	}
	
	public String toString(boolean WithSetPrefix, boolean WithTextName) {
		String Path = "";
		if (WithSetPrefix) {
			Path += getPrefix() + " ";	
		}
		Path += getCode();
		if (WithTextName) {
			Path += " " + getName();
		}
		return Path;
	}

	/**
	 * Example: Section 3, Subsection 5, all other keys 0, prefix "t" gives " t.ID1 = 3 and t.ID2 =
	 * 5". With ForAllKeyFields every column from ID1 to ID6 is emitted, even when its key is 0. A
	 * null or empty prefix leaves the columns unqualified.
	 */
	public String getWhereClause(boolean ForAllKeyFields, String prefix) {
		String whereClause = "";
		if (prefix != null && prefix.length() > 0) {
			prefix = prefix  + ".";
		} else {
			prefix = "";
		}
		if (AppState.IsKeyCodeValid(Section) || ForAllKeyFields)
			whereClause = " " + prefix + "ID1 = " + Section; 
		if (AppState.IsKeyCodeValid(Subsection) || ForAllKeyFields)
			whereClause += " and " + prefix + "ID2 = " + Subsection; 
		if (AppState.IsKeyCodeValid(Category) || ForAllKeyFields)
			whereClause += " and " + prefix + "ID3 = " + Category; 
		if (AppState.IsKeyCodeValid(Item) || ForAllKeyFields)
			whereClause += " and " + prefix + "ID4 = " + Item; 
		if (AppState.IsKeyCodeValid(Key5) || ForAllKeyFields)
			whereClause += " and " + prefix + "ID5 = " + Key5; 
		if (AppState.IsKeyCodeValid(Key6) || ForAllKeyFields)
			whereClause += " and " + prefix + "ID6 = " + Key6; 
		return whereClause;
	}

	/**
	 * Returns 20 when Section is a valid key and 19 otherwise.
	 */
	public int getNodeType () {
		int NodeType = 19;
		if (AppState.IsKeyCodeValid(Section)) {
			NodeType = 20;
		}
		return NodeType;
	}
	/**
	 * Works on a copy, so this instance is not changed. Which key is cleared, or whether null is
	 * returned, depends on the node type.
	 */
	public AppState getParentNode () {
		AppState parent = new AppState(this);
		switch (parent.getNodeType()) {
		case 1:
		case 11:
			parent = null;
		break;
		case 2:
		case 12:
			parent.Subsection = 0;
		break;
		case 3:
		case 13:
			parent.Category = 0;
			break;
		case 4:
		case 14:
			parent.Item = 0;
			break;
		case 15:
			parent.Key5 = 0;
			break;
		case 16:
			parent.Key6 = 0;
			break;
		}
		return parent;
	}
	/**
	 * Maps the node type to one of the columns ID1 to ID6; any type not listed gives an empty
	 * string.
	 */
	public String getDistinctiveKeyField() {
		String ret;
		switch (getNodeType()) {
		case 0:
		case 10:
			ret = "ID1";
		break;
		case 1:
		case 11:
			ret = "ID2";
		break;
		case 2:
		case 12:
			ret = "ID3";
			break;
		case 3:
		case 13:
			ret = "ID4";
			break;
		case 14:
			ret = "ID5";
			break;
		case 15:
			ret = "ID6";
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}	
	
}
