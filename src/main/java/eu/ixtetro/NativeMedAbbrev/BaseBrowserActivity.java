/*
 * Abstract activity that shows one level of a hierarchical ICD table from a local database as a
 * list, plus flat search-result and favourite lists. Drilling down starts a new instance of the
 * same concrete class with the chosen item's AppState in the intent extras, so each level is its
 * own activity on the back stack. onCreate builds appState from the intent before the layout
 * exists, onStart opens the database, and onResume builds the SQL, runs it and fills the list.
 * Static fields such as AppState's keyword and GlobalMode are shared by every instance, which lets
 * search-result screens close together. Leaving from Section 0 may show a random promotion dialog,
 * and every ninth start may show a purchase prompt.
 */
package eu.ixtetro.NativeMedAbbrev;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import eu.ixtetro.BillingTools.BillingActivity;

import java.util.ArrayList;
import java.util.Random;

/**
 * Subclasses supply only the ad network ids and the suggestion authority; all browsing, searching
 * and dialog logic lives here.
 */
public abstract class BaseBrowserActivity extends ActionBarActivity {
	/**
	 * Ids passed to showDialog and handled in onCreateDialog. Ids 1 to 4 ask whether to open a web
	 * page, and ids 5 and 6 are the two purchase prompts.
	 */
	static final int DLG_SEARCH_ATC = 1;
	static final int DLG_SEARCH_ICD10 = 2;
	static final int DLG_SEARCH_ACRONYM = 3;
	static final int DLG_INSTALL_ICD10 = 4;
	//
	static final int DLG_PREMIUM_VERSION_PURCHASE_1 = 5;
	static final int DLG_PREMIUM_VERSION_PURCHASE_2 = 6;
	//
	private static final int EACH_NTH_START = 9;
	/**
	 * Preference key in the "options" file that holds the running start count.
	 */
	private static final String START_COUNTER = "RunMode";
	//
	public enum AdNetworkType {
		antAdmob,
		antTapForTap,
		antAdWhirl,
		;
	}
	
	public abstract String getAdNetworkAppId(AdNetworkType nt);
	public abstract String getSuggestionAuthority();
	
	/**
	 * These statics are shared by all instances in the process: searchAbbrevOnly is flipped from
	 * the menu, searchResultsProcessed is cleared by each new search, and mOncePerAppStart limits
	 * runEachNthAppStart to the first create until FinishTheApp sets it again.
	 */
	private static boolean searchAbbrevOnly = false;
	private static boolean searchResultsProcessed = true;
	private static boolean mOncePerAppStart = true;
	
	/**
	 * Passed to DatabaseAdapter.Init to pick the data set. handleNoResultsFromSearch reads the
	 * same resource to choose between its ICD10 dialogs.
	 */
	public String getLanguageShortcut() {
		return getResources().getString(R.string.language);
	}
	
	/**
	 * Starts false, but onCreate and onResume both call setGoogleIabEnabled, so it is true once
	 * the activity runs. It gates the purchase prompt and onActivityResult, and it is handed to
	 * AdWrapper and AdWebViewer.
	 */
	protected boolean GOOGLE_IAB_ENABLED = false; 
	
	public boolean getGoogleIabEnabled() {
		return GOOGLE_IAB_ENABLED;
	}
	
	public void setGoogleIabEnabled() {
		GOOGLE_IAB_ENABLED = true; 
	}
	
	@Override
	public void onStart() {
		super.onStart();
		DatabaseAdapter.Init(this, getLanguageShortcut());
		DatabaseAdapter.Instance().Open();
	}

	@Override
	public void onResume() {
		super.onResume();

		showDebugMsg( "onResume");

		// A search-results instance whose global mode was set back to normal, for example by
		// DisableSearchMode in another instance, closes itself through onBackPressed. The return
		// skips rebuilding a list for a screen that is finishing.
		if(appState.Mode == BrowserMode.bmSearch) {
			// search mode was left globally - leave these search results too
			if(AppState.GlobalMode==BrowserMode.bmNormal) {
				onBackPressed();
				return;
			}
		}
		
		setGoogleIabEnabled();
																		
		// The list is rebuilt on every resume, so changes made while another instance was in front
		// (keyword, mode, favourites) show up here.
		UpdateGui(true);

		// Views are looked up and listeners attached on each resume. One shared handler serves all
		// five buttons, and OnClickButton tells them apart by object identity.
		btnLicence1 = (Button)findViewById(R.id.btnLicence1);
		btnLicence2 = (Button)findViewById(R.id.btnLicence2);
		btnLicence3 = (Button)findViewById(R.id.btnLicence3);
		btnLicence4 = (Button)findViewById(R.id.btnLicence4);

		btnHandle = (Button)findViewById(R.id.handle);
		imgHandle = (ImageView)findViewById(R.id.imgHandle);

		btnLicence1.setOnClickListener(OnClickButtonHandler);
		btnLicence2.setOnClickListener(OnClickButtonHandler);
		btnLicence3.setOnClickListener(OnClickButtonHandler);
		btnLicence4.setOnClickListener(OnClickButtonHandler);
		
		btnHandle.setOnClickListener(OnClickButtonHandler);

		rnd = new Random();
				
		// If Play Services is missing, checkPlayServices shows a dialog or finishes, and both ads
		// and analytics are skipped. The AdWrapper is created once per instance.
		if(checkPlayServices()) {
			if(adWrapper == null)
				adWrapper = new AdWrapper(this,getGoogleIabEnabled(), R.id.frameAd,getAdNetworkAppId(AdNetworkType.antAdmob));
	
			// Section 0 is the top level, where Back ends the app (see onBackPressed). Only that
			// level is sent as the home screen hit.
			if(appState.Section == 0) {
				// track screen
				Tracker t = Analytics.getTracker(this);
		        t.setScreenName("Home screen"); 
		        t.send(new HitBuilders.AppViewBuilder().build());				
			}
		}
	}

	/**
	 * Sets the path line and title for the current mode, then either rebuilds the list or only
	 * switches between the list and the "no items" view. When ForceListRefresh is false, the list
	 * is still rebuilt if the keyword or Favourite differ from the values recorded by the last
	 * PopulateItems.
	 */
	private void UpdateGui(boolean ForceListRefresh) {		
		TextView txtPath = (TextView)findViewById(R.id.txtPath);

		// Modes other than these two leave the path text and title unchanged.
		switch(appState.Mode) {
		case bmNormal:
			txtPath.setText(appState.toSpannableString(true, true, false, false));			
			SetAppContentDescription(appState.toString());
			break;
		case bmSearch:
			txtPath.setText(getResources().getString(R.string.title_search_results));
			SetAppContentDescription(R.string.title_search_results);
			break;		
		} 

		if(!ForceListRefresh) {
			if(appState!=null && 
				(!prevKeyword.equals(AppState.getKeyword(false)) || 
					prevFavourite != AppState.Favourite) ) {
				ForceListRefresh = true;
			}
			else
				ForceListRefresh = false;
		}

		if(ForceListRefresh) {
			// The adapter is detached before the backing list is cleared and replaced, so the list
			// view is not bound to a list that is changing.
			lvItems.setAdapter(null);
			if(itemList != null)
				itemList.clear();
			// PopulateItems appends to the itemList field, so it needs a fresh, empty list first.
			itemList = createNewItemList();
			PopulateItems();
		}
		else {
			boolean emptyList = getItemList().isEmpty();
			lvItems.setVisibility(emptyList?View.GONE:View.VISIBLE);
			txtNoItems.setVisibility(emptyList?View.VISIBLE:View.GONE);
		}
	}

	private ArrayList<ListItem> getItemList() {
		return itemList;
	}

	/**
	 * Assigns the new list to the field as well as returning it. Callers may use either.
	 */
	private ArrayList<ListItem> createNewItemList() {
		itemList=new ArrayList<ListItem>();
		return itemList;
	}

	@Override
	public void onPause() {
		// The cursor is closed while paused. The rows were already copied into ListItems, so the
		// list stays on screen.
		super.onPause();	
		FlushCursor();
	}

	/**
	 * ACTION_SEARCH comes from the search widget: the query is saved as a recent suggestion and
	 * searched as a substring. ACTION_VIEW carries a keyword in its data string and searches
	 * exactly. Both switch this instance and the global mode to search and re-arm the no-results
	 * dialog. Any other action returns false, so onCreate loads browse state from the extras
	 * instead.
	 */
	private boolean searchHandled(Intent intent) {
		boolean ret = true;
		
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			new SearchRecentSuggestions(this, getSuggestionAuthority(), MySuggestionProvider.MODE).saveRecentQuery(query, null);
			AppState.SearchExact(false);
			AppState.setKeyword(query);
			appState.Mode = BrowserMode.bmSearch;
			AppState.GlobalMode = BrowserMode.bmSearch;
			searchResultsProcessed = false; 
		}
		else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			String keyword = intent.getDataString();
			AppState.SearchExact(true);
			AppState.setKeyword(keyword);
			appState.Mode = BrowserMode.bmSearch;
			AppState.GlobalMode = BrowserMode.bmSearch;
			searchResultsProcessed = false; 
		}
		else
			ret = false;
		
		return ret;
	}

	@Override
	public void onNewIntent(Intent intent) {		
		searchHandled(intent);
		
		showDebugMsg("onNewIntent");
	}

	/**
	 * When set, each lifecycle step shows a toast and logs the method name, the instance number
	 * and the mode.
	 */
	private boolean debugInfo = false; // this flag is used for debugging only
	private int instanceId = -1;
	
 	private void showDebugMsg(String fnName) {
 		if(debugInfo) {
	 		String Msg = fnName+"() #" + String.valueOf(instanceId) + " MODE:"+(appState.Mode == BrowserMode.bmNormal ? "BROWSE" : "SEARCH");
	 		Toast.makeText(this, Msg, Toast.LENGTH_LONG).show();
	 		Log.i("MEDABR", Msg);
 		}
 	}
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {					
		setGoogleIabEnabled();
		
		// Numbers instances within the process. It appears only in debug messages.
		instanceId = ++classInstanceCounter;
		
		appState = new AppState(this);
		appState.Mode = BrowserMode.bmNormal;
		// ICD set 9 is the default. An incoming state loaded from extras can replace it.
		appState.IcdSet = 9;
		// Favourite is static, so every new instance resets the shared filter to 0.
		AppState.Favourite = 0; 
		
		// A search intent keeps its keyword. Otherwise the shared keyword and exact flag are
		// cleared, and the state written by DrillDown via saveTo is restored from the extras.
		if(!searchHandled(getIntent())) {
			AppState.setKeyword(""); // clear default keyword
			AppState.SearchExact(false); 
			AppState.GlobalMode = BrowserMode.bmNormal;
			//
			Bundle extras = getIntent().getExtras(); 
			if(extras != null)
				appState.loadFrom(extras);
		}

		showDebugMsg("onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.browser);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setCustomView(R.layout.action_bar_title_layout);
	     
		lvItems = (ListView)this.findViewById(R.id.lvItems);
	     
		textViewTitle = (TextView)findViewById(R.id.textView12);
		textViewSubtitle = (TextView)findViewById(R.id.textView22);
		
		btnIcd9 = null;
		btnIcd10 = null;
		btnIcdBoth = null;
		imgDiv2 = null;
		//
		txtNoItems = (TextView)findViewById(R.id.txtNoItems);
		
		runEachNthAppStart();
	}

	/**
	 * Runs only on the first create after the flag is set, and only while the local purchase state
	 * for "Module" is not 128. It increments the stored start count, and on every ninth start it
	 * shows one of the two purchase prompts, chosen with equal chance. For example, a stored count
	 * of 8 becomes 9, and 9 % 9 == 0 shows a prompt.
	 */
	private void runEachNthAppStart() {
 	   if(getGoogleIabEnabled() && mOncePerAppStart) {
 		   mOncePerAppStart = false;
 		   
			int purchaseState = BillingActivity.getLocalPurchaseState(this, "Module");
 		   if(purchaseState != 128) {	 			
				SharedPreferences settings = getSharedPreferences("options", Context.MODE_PRIVATE);
				int StartCount = settings.getInt(START_COUNTER, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(START_COUNTER, ++StartCount);
				// The new count is committed before the modulo test, so every counted start
				// persists whether or not a prompt appears.
				editor.commit();
	
				if((StartCount % EACH_NTH_START) == 0) {
					Random random = new Random();
					boolean randomBoolean = random.nextBoolean();
					if(randomBoolean)
						showDialog(DLG_PREMIUM_VERSION_PURCHASE_1);
					else 
						showDialog(DLG_PREMIUM_VERSION_PURCHASE_2);
				}	 					
	 		} 
 	   } 
	}

	@Override
	public void onDestroy() {
		showDebugMsg("onDestroy");
		super.onDestroy(); 
	}

	Button btnLicence1;
	Button btnLicence2;
	Button btnLicence3;
	Button btnLicence4;
	//
	Button btnIcd9;
	Button btnIcd10;
	Button btnIcdBoth;
	
	Button btnHandle;
	ImageView imgHandle;

	Random rnd;
	
	private View.OnClickListener OnClickButtonHandler = new View.OnClickListener() {
		// Gives haptic feedback for any view that is clicked, but dispatches only Buttons to
		// OnClickButton.
		public void onClick(View view) { 
			// emulate feedback when button is clicked
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    	
			if(view instanceof Button)
				OnClickButton((Button) view);
		}
	};

	ListView lvItems;
	ListItemArrayAdapter itemListAdapter;
	ArrayList<ListItem> itemList = null;

	ImageView imgDiv2 = null;
	TextView txtNoItems = null;
	
	TextView textViewTitle = null;
	TextView textViewSubtitle = null;

	/**
	 * Holds this instance's own position in the tree. Keyword, GlobalMode and Favourite are static
	 * in AppState and shared by all instances.
	 */
	AppState appState = null;

	private AdWrapper adWrapper = null; 
	
	/**
	 * At most one query cursor is held open. FlushCursor closes it and sets it to null.
	 */
	Cursor cursor = null;
	
	/**
	 * The handle shows or hides the content panel. The licence buttons open web pages through
	 * OpenAppPage with pending false. Any other button sets the ICD set (9, 10 or -1 for both) and
	 * then re-queries where needed.
	 */
	private void OnClickButton(Button btn) {
		if(btn == btnHandle) {
			View content = this.findViewById(R.id.content);
			int newContentState = View.GONE;

			// A hidden panel becomes visible with the down arrow, and a visible one is hidden with
			// the up arrow.
			if(content.getVisibility()==View.GONE) {
				newContentState = View.VISIBLE;
				imgHandle.setImageResource(R.drawable.down);
			}
			else {
				imgHandle.setImageResource(R.drawable.up);
			}

			content.setVisibility(newContentState);
		}
		else if(btn == btnLicence1) {
			OpenAppPage(R.string.url_wiki, false); // wiki
		}
		else if(btn == btnLicence2) {
			OpenAppPage(R.string.url_authors, false); // authors
		}
		else if(btn == btnLicence3) {
			OpenAppPage(R.string.url_licence, false); // licence
		}
		else if(btn == btnLicence4) {
			OpenAppPage(R.string.url_ipix, false); // ipix
		}
		else { // otherwise - ICD set selection occured
			if(btn == btnIcd9) 
				appState.IcdSet = 9;
			else if(btn == btnIcd10)
				appState.IcdSet = 10;
			else // both
				appState.IcdSet = -1;

			FlushCursor();
			
			// In normal mode at a valid section key nothing more is done. Otherwise the adapter is
			// rebound, and UpdateGui(false) re-queries only if the keyword or Favourite changed
			// since the last population.
			if(appState.Mode == BrowserMode.bmNormal && AppState.IsKeyCodeValid(appState.Section)) {
				// already done it
			}
			else {
				ArrayList<ListItem> itemList = getItemList();
				if(itemList==null) {
					itemList = createNewItemList();
					if(itemList == null)
						return; // unspecified runtime error

					PopulateItems(); // update itemList
				}
	
				itemListAdapter = new ListItemArrayAdapter(this, R.layout.list_item, getItemList());
				lvItems.setAdapter(itemListAdapter);
				itemListAdapter.notifyDataSetChanged();
				//
				UpdateGui(false);
			}
		}
	}
	
	/**
	 * Clearing the keyword and setting GlobalMode to normal is what makes other search-result
	 * instances close themselves in onResume.
	 */
	public void DisableSearchMode() {
		showDebugMsg("DisableSearchMode");
		AppState.setKeyword("");
		AppState.GlobalMode = BrowserMode.bmNormal;
		AppState.SearchExact(false); 
		appState.IcdSet = 9;
		SetAppContentDescription(R.string.app_name);
	}

	@Override
	public void onBackPressed() {
		if(appState.Mode == BrowserMode.bmSearch) {	
			DisableSearchMode();
			
			// finish search results page and get back to parent normal screen with AppState controlling previous activity appearance
			finish();
		}
		else {
			if(appState.Section == 0) {
				FinishTheApp();
				return;
			}
			else
				finish();
		}
		
		// Reached only after finish() in the search branch or the deeper-level branch, since
		// Section 0 returns earlier.
		SetAppContentDescription(appState.toString());	
	}

	/**
	 * Copies the current state and overwrites its keys with the item's. ID1 to ID6 map to Section,
	 * Subsection, Category, Item, Key5 and Key6, in the same order PopulateItemsFromCursor stores
	 * them.
	 */
	public AppState GetAppStateFromListItem(ListItem item) {
		AppState stateRet = new AppState(appState);
		stateRet.IcdSet = item.getIcdSet();
		stateRet.Category = item.getCategory();
		stateRet.Section = item.getSection();
		stateRet.Subsection = item.getSubsection();
		stateRet.Item = item.getNode();
		stateRet.Key5 = item.getKey5();
		stateRet.Key6 = item.getKey6();
		stateRet.Code = item.getItemKey();
		stateRet.Name = item.getName();
		return stateRet;
	}

	/**
	 * An item with IS_LEAF equal to 1 opens its URL. Any other value opens the next level.
	 */
	public void DrillDown(int position) {
		ListItem itemSelected = getItemList().get(position);
		boolean externalUrlInvocation = itemSelected.getItemLeaf() == 1;
		DrillDown(itemSelected, externalUrlInvocation); 
	}

	/**
	 * A null or empty URL does nothing. The viewer gets the ad id and the IAB flag as 1 or 0.
	 */
	private void OpenExternalUrlInAdBrowser(String url) {
		if(url == null || url.length() == 0)
			return;

		// open URL in browser
		Intent intent = new Intent(this, AdWebViewer.class);
		intent.putExtra("URL", url);
		intent.putExtra("APPID_ADMOB", getAdNetworkAppId(AdNetworkType.antAdmob));
		intent.putExtra("IAB_ENABLED", getGoogleIabEnabled() ? 1 : 0); 
		startActivity(intent);
	}
	
	/**
	 * Non-leaf items start a new instance of the concrete subclass in normal mode, carrying the
	 * item's state in extras that onCreate reads back with loadFrom.
	 */
	public void DrillDown(ListItem item, boolean showItemDetails) {
		if(showItemDetails)
			OpenExternalUrlInAdBrowser(item.getItemUrl());
		else {			
			Intent intent = new Intent(this, this.getClass() );

			AppState appState2go = GetAppStateFromListItem(item);
			appState2go.Mode = BrowserMode.bmNormal;
			appState2go.saveTo(intent);

			startActivity(intent);
		}
	}

	/**
	 * Doubles each single quote so the keyword stays inside the quoted SQL literal. For example,
	 * it's becomes it''s.
	 */
	private String ProtectAgainstSqlInject(String input) {
		return input.replace("'", "''");
	}
	
	/**
	 * Lists the children of the current node: rows of A whose NODE_TYPE is one level deeper,
	 * limited by the parent where clause. With a keyword or Favourite equal to 1, A is joined to B
	 * rows of NODE_TYPE 20 that share A's key prefix up to KeyField. This keeps only branches that
	 * contain matching entries, and distinct removes the duplicates caused by several matching B
	 * rows.
	 */
	private String PreparePopulationQuery() {
		boolean SearchResult = false;

		if(AppState.getKeyword(false).length() > 0)
			SearchResult = true;

		String ParentChoiceFilterClauseA = appState.getWhereClause(false, "A");
		String ParentChoiceFilterClauseB = appState.getWhereClause(false, "B");

		// " and " is prefixed only when a clause exists, so an empty clause adds nothing to the
		// join or the where part.
		if(ParentChoiceFilterClauseA.length() > 0)
			ParentChoiceFilterClauseA = " and " + ParentChoiceFilterClauseA;
		if(ParentChoiceFilterClauseB.length() > 0)
			ParentChoiceFilterClauseB = " and " + ParentChoiceFilterClauseB;

		int NodeType = appState.getNodeType();
		// For example, if the current node type is 2, only rows of type 3 are listed.
		NodeType += 1; // go down to the next default level

		String KeyField = appState.getDistinctiveKeyField();
		
		boolean filteringCriteriaEnabled = false;
		if(SearchResult || AppState.Favourite == 1) 
			filteringCriteriaEnabled = true;
		
		// distinct is added only with the join, because without it each A row appears once anyway.
		String query = "select " + 
						(filteringCriteriaEnabled ? "distinct" : "") + 
						" A.ID1, A.ID2, A.ID3, A.ID4, A.ID5, A.ID6, A.NODE_TYPE, A.NODE_NAME, A.IS_LEAF, A.FAVOURITE, A.URL from ICD A";
		if(filteringCriteriaEnabled) {
			query += " join ICD B on " ;
			query += " B.NODE_TYPE = 20 "; 

			// The join matches every key column up to KeyField. With "ID2", for example, it adds
			// A.ID1 = B.ID1 and A.ID2 = B.ID2. Any other KeyField adds no key condition.
			if(KeyField.compareTo("ID1")==0) 
				query += " and A.ID" + "1 = B.ID" + "1";
			else if(KeyField.compareTo("ID2")==0) 
				query += " and A.ID" + "1 = B.ID" + "1"
						+ " and A.ID" + "2 = B.ID" + "2";
			else if(KeyField.compareTo("ID3")==0) 
				query += " and A.ID" + "1 = B.ID" + "1"
						+ " and A.ID" + "2 = B.ID" + "2"
						+ " and A.ID" + "3 = B.ID" + "3";
			else if(KeyField.compareTo("ID4")==0) 
				query += " and A.ID" + "1 = B.ID" + "1"
						+ " and A.ID" + "2 = B.ID" + "2"
						+ " and A.ID" + "3 = B.ID" + "3"
						+ " and A.ID" + "4 = B.ID" + "4";
			else if(KeyField.compareTo("ID5")==0) 
				query += " and A.ID" + "1 = B.ID" + "1"
						+ " and A.ID" + "2 = B.ID" + "2"
						+ " and A.ID" + "3 = B.ID" + "3"
						+ " and A.ID" + "4 = B.ID" + "4"
						+ " and A.ID" + "5 = B.ID" + "5";
			else if(KeyField.compareTo("ID6")==0) 
				query += " and A.ID" + "1 = B.ID" + "1"
						+ " and A.ID" + "2 = B.ID" + "2"
						+ " and A.ID" + "3 = B.ID" + "3"
						+ " and A.ID" + "4 = B.ID" + "4"
						+ " and A.ID" + "5 = B.ID" + "5"
						+ " and A.ID" + "6 = B.ID" + "6";
			
			query += ParentChoiceFilterClauseB;
			
			if(SearchResult) 
			{
				String Keyword = ProtectAgainstSqlInject(AppState.getKeyword(true));
				
				// A non-exact search matches the keyword anywhere in B's name. An exact search
				// needs the name to start with the keyword followed by '|', so "ABC" matches
				// "ABC|..." but not "ABCD|...".
				if(!AppState.IsExactSearch())
					query += " and B.NODE_NAME like '%" + Keyword + "%'";
				else
					query += " and B.NODE_NAME like '" + Keyword + "|%'";
			}
			
			if(AppState.Favourite == 1)
				query += " and B.FAVOURITE > 0";
		}

		query += " where A.NODE_TYPE = " + Integer.toString(NodeType);
		query += ParentChoiceFilterClauseA;

		// COLLATE LOCALIZED is Android SQLite's collation for the current locale.
		query += " order by A.NODE_NAME COLLATE LOCALIZED ";
		
		return query;
	}
	
	/**
	 * Builds a flat list of NODE_TYPE 21 rows, optionally limited to FAVOURITE = 2 and to a name
	 * match. The where/and joining keeps the clause valid for every combination of the two
	 * filters.
	 */
	private String PrepareFlatResultsQuery(boolean forFavouriteBrowser, boolean forIcd9, boolean forIcd10) {
		boolean SearchResult = false;

		if(AppState.getKeyword(false).length() > 0)
			SearchResult = true;
				
		String query;
		query = "select ID1, ID2, ID3, ID4, ID5, ID6, NODE_TYPE, NODE_NAME, IS_LEAF, FAVOURITE, URL from ICD";
		if(forFavouriteBrowser || SearchResult) {
			query += " where ";

			if(forFavouriteBrowser) {
				query += "FAVOURITE = 2";
				if(SearchResult)
					query += " and "; 
			}
			
			if(SearchResult) {
				String Keyword = ProtectAgainstSqlInject(AppState.getKeyword(true));
				
				if(!AppState.IsExactSearch()) {
					// The stored "ad_state" defaults to 1 when nothing is saved. Value 1 needs the
					// keyword to appear before a '|' in the name, while any other value matches it
					// anywhere.
					if(Settings.LoadValue(getApplicationContext(), "ad_state", 1) == 1) {
						query = query + "NODE_NAME like '%" + Keyword + "%|%'";
					}							
					else
						query += "NODE_NAME like '%" + Keyword + "%'";
				}
				else {
					query += "NODE_NAME like '" + Keyword + "|%'";
				}
			}
		}

		// With neither filter, for example, the query ends in "from ICD where NODE_TYPE = 21 order
		// by NODE_NAME".
		query += (forFavouriteBrowser || SearchResult ? " and" : " where") + " NODE_TYPE = 21 ";
		query += " order by NODE_NAME";

		return query;
	}

	/**
	 * Records the keyword and Favourite that UpdateGui compares against, builds the query for the
	 * mode, and runs it. Rows go to PopulateItemsFromCursor, and the cursor stays open until the
	 * next FlushCursor. An empty result closes the cursor, shows the "no items" view and may show
	 * the no-results dialog. An SQLException only shows a toast and leaves the list untouched.
	 */
	void PopulateItems() {		
		prevFavourite = AppState.Favourite;
		prevKeyword = AppState.getKeyword(false);

		String query = "";

		switch(appState.Mode) {
		case bmNormal : 
			query = PreparePopulationQuery();
			break;
		case bmFavourite :
			query = PrepareFlatResultsQuery(true, appState.IcdSet == 9, appState.IcdSet == 10);
			break;
		case bmSearch :
			query = PrepareFlatResultsQuery(false, appState.IcdSet == 9, appState.IcdSet == 10);
			break;
		}

		cursor = null;
		try {
			FlushCursor();
				
			cursor = DatabaseAdapter.Instance().Select(query); 
			
        } catch (SQLException sqle) {  
			Toast.makeText(getApplicationContext(), sqle.toString(), Toast.LENGTH_SHORT).show();
			return;
		} 

		// moveToFirst returns false for an empty result, which sends it to the no-items branch.
		if ((cursor != null) && cursor.moveToFirst()) {
			lvItems.setVisibility(View.VISIBLE);
			txtNoItems.setVisibility(View.GONE);
			
			PopulateItemsFromCursor(false);
		} 
		else {
			if(cursor != null)
				cursor.close();
			
			lvItems.setVisibility(View.GONE);
			txtNoItems.setVisibility(View.VISIBLE);

			// It acts only while the current search has not yet been processed, so the dialog
			// appears once per search.
			handleNoResultsFromSearch();
		}
	}

	private void FlushCursor() {
		if(cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
	
	/**
	 * Expects the cursor on its first row. It reads columns by name, appends one ListItem per row,
	 * then either binds a new adapter or, when continuing, notifies the adapter and closes the
	 * cursor.
	 */
	private void PopulateItemsFromCursor(boolean continueLoading) {
		int NAME = -1;
		int NodeType = -1;
		int IS_LEAF = -1;
		int FAVOURITE = -1;
		int KEY1 = -1;
		int KEY2 = -1;
		int KEY3 = -1;
		int KEY4 = -1;
		int KEY5 = -1;
		int KEY6 = -1;
				
		try {	
			if (cursor != null) {
				NAME = cursor.getColumnIndex("NODE_NAME");
				NodeType = cursor.getColumnIndex("NODE_TYPE");
				IS_LEAF = cursor.getColumnIndex("IS_LEAF");
				FAVOURITE = cursor.getColumnIndex("FAVOURITE");
				KEY1 = cursor.getColumnIndex("ID1");
				KEY2 = cursor.getColumnIndex("ID2");
				KEY3 = cursor.getColumnIndex("ID3");
				KEY4 = cursor.getColumnIndex("ID4");
				KEY5 = cursor.getColumnIndex("ID5");
				KEY6 = cursor.getColumnIndex("ID6");
				int NodeUrl = cursor.getColumnIndex("URL");
					
				do {
					ListItem item = new ListItem();

					item.setSection(cursor.getInt(KEY1));
					item.setSubsection(cursor.getInt(KEY2));
					item.setCategory(cursor.getInt(KEY3)); 
					item.setNode(cursor.getInt(KEY4));  
					item.setKey5(cursor.getInt(KEY5));
					item.setKey6(cursor.getInt(KEY6));
					item.setNodeType(cursor.getInt(NodeType));
					item.setItemUrl(cursor.getString(NodeUrl));

					item.setKeyAndName(cursor.getString(NAME));
					item.setItemLeaf(cursor.getInt(IS_LEAF));
					item.setIsFavourite(cursor.getInt(FAVOURITE));
					getItemList().add(item);
				} while (cursor.moveToNext());
      
				if(!continueLoading) {
					itemListAdapter = new ListItemArrayAdapter(this, R.layout.list_item, getItemList());
					lvItems.setAdapter(itemListAdapter);
				}
				else {
					itemListAdapter.notifyDataSetChanged();
					
					FlushCursor();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			// getColumnIndex returns -1 for a missing column, so any negative index means a column
			// name in the query did not match.
			if(NAME < 0 || NodeType < 0 || IS_LEAF < 0 || FAVOURITE < 0 || KEY1 < 0 || KEY2 < 0 || KEY3 < 0 || KEY4 < 0 || KEY5 < 0 || KEY6 < 0) {
				Toast.makeText(this, "Item population failed - column names case are bad!", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Forces a re-query and resets the title for the current mode. It is used after the
	 * search-mode menu toggle.
	 */
	public void refreshContent() {
		UpdateGui(true);
		
		if(appState.Mode == BrowserMode.bmNormal) {
			// The first call sets the app name as the title with the keyword as subtitle. The
			// second replaces the subtitle with the state text, or hides it when that text is
			// blank.
			SetAppContentDescription(R.string.app_name);
			SetAppContentDescription(appState.toString());
		}	
		else 
			SetAppContentDescription(R.string.title_search_results);	
	}

	private static int classInstanceCounter = 0;
	
	// show/hide of dialogs requires use of some persitent storage type
	private boolean EndDialogVisible(int dlgId) {		
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		boolean showDlg = settings.getBoolean("ShowDlg"+dlgId, true);
		Log.i("MEDABBR", "ShowDlg"+dlgId+"="+showDlg);
		return showDlg;
	}

	private void EndDialogHide(int dlgId) {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("ShowDlg"+dlgId, false);
		editor.commit();
		Log.i("MEDABBR", "ShowDlg"+dlgId+" hidden");
	}
		
	/**
	 * The promotion currently on screen and whether the user asked to stop it. btnClickListener
	 * reads both.
	 */
	int endDlgId;
	boolean showNoMore;

	/**
	 * Sets the once-per-start flag again, then picks one of four promotions (0 to 3). If that one
	 * was turned off, the app finishes at once. Otherwise a custom dialog is shown, and finishing
	 * happens in btnClickListener. Case 1 finishes without a dialog when market_name is empty.
	 */
	private void FinishTheApp() {
		mOncePerAppStart = true; 
				
		int rndValue = rnd.nextInt(4); 
		if(EndDialogVisible(rndValue) == false) 
			finish();
		else {
			endDlgId = rndValue;
			showNoMore = false;
			
			LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  			  
			View layout = inflater.inflate(R.layout.dlguserexp, (ViewGroup)findViewById(R.id.layoutDlg));			
			//
			Button yes = (Button)layout.findViewById(R.id.btnYes);
			Button no = (Button)layout.findViewById(R.id.btnNo);
			CheckBox check = (CheckBox)layout.findViewById(R.id.checkNoMore);
			TextView promoText = (TextView)layout.findViewById(R.id.txtPromoText);
			ImageView promoImage = (ImageView)layout.findViewById(R.id.imgBanner);
			//																												
			int msg = 0, img = 0;
			String msgText = null;

			switch(rndValue) {
			case 0:
				msg = R.string.dialog_userexp_question1;
				img = R.drawable.banner_fb;
				urlResId = R.string.dialog_userexp_link1; 				
				break;
			case 1:
				if(getResources().getString(R.string.market_name).length() <= 0) {
					finish();
					return;
				}
				Resources res = getResources();
				msgText = res.getString(R.string.dialog_userexp_question2) + " " + res.getString(R.string.market_name);
				img = R.drawable.banner_market;
				urlResId = R.string.dialog_userexp_link2;
				break;
			case 2:
				msg = R.string.dialog_userexp_question4; 
				img = R.drawable.banner_ipix;
				urlResId = R.string.dialog_userexp_link3;
				break;
			case 3:
				msg = R.string.dialog_userexp_question4; 
				img = R.drawable.banner_ipix;
				urlResId = R.string.dialog_userexp_link4;
				break;
			}
			
			yes.setOnClickListener(btnClickListener);
			no.setOnClickListener(btnClickListener);
			
	        // The checkbox only records the choice. It is saved when a dialog button is clicked.
	        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        	@Override
	        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        		showNoMore = isChecked;
	        	}
	        });
			
	        if(msgText != null)
	        	promoText.setText(msgText);
	        else
	        	promoText.setText(msg);
	        promoImage.setImageResource(img);
	
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseBrowserActivity.this);
			dlg = builder.create();
			//
			dlg.setView(layout, 0, 0, 0, 0); // no spacing around the custom view
	        dlg.show();
		} 
	}
	
    AlertDialog dlg = null; 
    int urlResId = 0; 
 
    /**
     * Yes opens the promotion's link in a new task and always turns that promotion off. No turns
     * it off only if the box was ticked. Both finish the activity.
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
     	public void onClick(View v) {
     		if(dlg != null)
     			dlg.dismiss();
     		
     		if(v.getId() == R.id.btnYes) {
  				showNoMore = true;
  				
         		OpenAppPage(urlResId, true); // get to specific app page
     		}
     		
     		if(showNoMore)
     			EndDialogHide(endDlgId);
     		
     		finish();
     	}
    };
    
    /**
     * Yes starts BillingActivity for result with request code 128, which onActivityResult checks.
     */
    private Dialog createPurchaseEncouragingDialog(AlertDialog.Builder builder, int msgResId) {
    	return  
		    builder
	    	   .setTitle(R.string.app_name)
	    	   .setMessage(msgResId)
			   .setIcon(R.drawable.ic_launcher)
			   .setPositiveButton(R.string.button_title_yes, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int whichButton) { 					 
			    	   dialog.dismiss(); 
			    	   startActivityForResult(new Intent(BaseBrowserActivity.this, BillingActivity.class), 128);
			       }
			   })
			   .setNegativeButton(R.string.button_title_no, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int whichButton) {
						
			           dialog.dismiss();
			       }
			   }).create();
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String msg = "";
		String url = "";
		
		switch(id) {
		case DLG_SEARCH_ATC:
			msg = getString(R.string.dialog_search_atc);
			url = getString(R.string.url_atc); 
			break;
		case DLG_SEARCH_ICD10:
			msg = getString(R.string.dialog_icd10_search); 
			url = getString(R.string.url_icd10_search); 
			break;
		case DLG_SEARCH_ACRONYM:
			msg += getString(R.string.dialog_search_acronym);
			url = getString(R.string.url_acronymfinder); 			
			break;
		case DLG_INSTALL_ICD10:
			msg = getString(R.string.dialog_icd10_install);
			url = getString(R.string.url_icd10_install); 
			break;
		case DLG_PREMIUM_VERSION_PURCHASE_1:
			dlg = createPurchaseEncouragingDialog(builder, R.string.dialog_userexp_billing1);
			dlg.show();
			return dlg;
		case DLG_PREMIUM_VERSION_PURCHASE_2:
			dlg = createPurchaseEncouragingDialog(builder, R.string.dialog_userexp_billing2);
			dlg.show();
			return dlg;
		}

		// Any "[PAR]" in the URL template is replaced by the current keyword. For example, a
		// template ending in q=[PAR] with keyword abc ends in q=abc.
		final String webPage = url.replace("[PAR]", AppState.getKeyword(false));
		
		builder
			.setMessage(msg)
		   .setPositiveButton(getString(R.string.button_title_yes), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				   dialog.dismiss();
				   
				   OpenExternalUrlInAdBrowser(webPage);
			   }
		   })
		   .setNegativeButton(getString(R.string.button_title_no), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				   dialog.dismiss();
			   }
		   })
		   .show();
		
    	return dlg;
    }

    /**
     * Picks a dialog from the keyword's shape. For example, "A10BA02" (letter, two digits, two
     * letters, two digits) gets DLG_SEARCH_ATC. "J45" or "J45.0" gets one of the ICD10 dialogs.
     * Anything else gets DLG_SEARCH_ACRONYM.
     */
    private void handleNoResultsFromSearch() {
    	if(!searchResultsProcessed) {
    		searchResultsProcessed = true;

    		String keyword = AppState.getKeyword(false);
    		if(keyword.matches("^[A-Za-z][0-9]{2}[A-Za-z]{2}[0-9]{2}$"))
				showDialog(DLG_SEARCH_ATC);
    		else if(keyword.matches("^[A-Za-z][0-9]{2}(\\.[0-9])?$")) {
    			String lang = getResources().getString(R.string.language);
    			// A language resource ending in "pl" gets the install prompt instead of the search
    			// prompt.
    			if(lang.endsWith("pl"))
    				showDialog(DLG_INSTALL_ICD10);
    			else
    				showDialog(DLG_SEARCH_ICD10);
    		}
    		else 
				showDialog(DLG_SEARCH_ACRONYM);
    	}
    }
   
	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(getGoogleIabEnabled()) {
			if (requestCode == 128 && resultCode == RESULT_OK) {			
				boolean mJustUpgradeAd = false;
				if(data.hasExtra("Module")) { 
					Bundle bundle = data.getExtras();
					int nResponse = bundle.getInt("Module");
					mJustUpgradeAd = nResponse == 128 ? true : false;
				}
							
				if(mJustUpgradeAd){
					if(adWrapper != null)
						adWrapper.getAdsDisabled();
				}	
			}
			else if(requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
				if(resultCode == RESULT_CANCELED)
			    {
					Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
			        finish();
			    }
			}
		}
	}
	
	// open up an application page according to selected urlResId resource
	public void OpenAppPage(int linkUrlResourceId, boolean pending) {
	    String urlAddress = this.getResources().getString(linkUrlResourceId);
	       
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(urlAddress));
	
	    if(pending == false)
	    	startActivityForResult(intent, 1);
	    else {
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(intent);
	    }
	}
    
    private void SetAppContentDescription(int msgId) {
    	// R.string.title_main shows the app name and hides the subtitle. Any other id becomes the
    	// title, with the current keyword as a visible subtitle.
    	switch(msgId) {
    	case R.string.title_main:
    		textViewTitle.setText(R.string.app_name); 
    		textViewSubtitle.setVisibility(View.GONE);
    		break;
    	default:
    		textViewTitle.setText(msgId); 
    		textViewSubtitle.setVisibility(View.VISIBLE);
    		textViewSubtitle.setText(AppState.getKeyword(false));
    		break;
    	}
    }
    
    public void SetAppContentDescription(String msgText) {
    	// A null or blank text hides the subtitle. Otherwise only its text is set.
    	if(msgText == null || msgText.trim().length() == 0 )
    		textViewSubtitle.setVisibility(View.GONE);
    	else {
    		textViewSubtitle.setText(msgText);
    	}
    }
    
	String prevKeyword = "";
	/**
	 * Snapshot taken by PopulateItems. The initial -1 differs from the 0 that onCreate stores, so
	 * the first comparison in UpdateGui sees a change.
	 */
	int prevFavourite = -1;
	
	private void setSearchModeIcon(MenuItem item) {
	   // Selects the checked or empty state of the state-list drawable and uses its current image
	   // as the menu icon.
	   StateListDrawable drawable =  (StateListDrawable) getResources().getDrawable(R.drawable.btn_search_mode);
	   drawable.setState(new int[] {item.isChecked() ? android.R.attr.state_checked : android.R.attr.state_empty});
	   item.setIcon(drawable.getCurrent());
	}

	private void setSearchModeState(MenuItem item, boolean state) {
		item.setChecked(state);
		// Stores 1 for abbreviation-only and 2 otherwise under "ad_state", which
		// PrepareFlatResultsQuery reads.
		Settings.SaveValue(getApplicationContext(), "ad_state", searchAbbrevOnly ? 1 : 2);
		setSearchModeIcon(item);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.browser_activity_actions, menu);
		
		MenuItem item = menu.findItem(R.id.action_search_mode);
		setSearchModeState(item, searchAbbrevOnly);
		//
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { 
			SearchManager searchManager =
					   (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			        
		    MenuItem searchItem = menu.findItem(R.id.action_search);
		    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		    
		    View v = searchView.findViewById(R.id.search_plate);
		    v.setBackgroundColor(getResources().getColor(R.color.header_white));
		     
		    View v2 = searchView.findViewById(R.id.submit_area);
		    v2.setBackgroundColor(getResources().getColor(R.color.header_white));
		     
	        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	               
	        // Keeps the search field expanded instead of collapsing it to an icon.
	        searchView.setIconifiedByDefault(false); 
		}

        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
    	
        int id = item.getItemId();
        if (id == R.id.action_search && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
        	// no SearchView widget on these versions
        	onSearchRequested();
        }
        else if(id == R.id.action_search_mode) {
        	searchAbbrevOnly = !searchAbbrevOnly;
        	
        	Toast.makeText(this, getText(searchAbbrevOnly ? R.string.search_only_abbrev : R.string.search_abbrev_and_name), Toast.LENGTH_SHORT).show();
        	setSearchModeState(item, searchAbbrevOnly);
        	
        	refreshContent();
        }
        else 
        	ret = false;
        
        return ret;
    }
    
	// ================================================
	// Google Play Services Availability
	
	private boolean checkPlayServices() {
	    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (status != ConnectionResult.SUCCESS) {
	        if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
	            showErrorDialog(status);
	        } else {
	            Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
	            finish();
	        }
	        return false;
	    }
	    return true;
	}

	private void showErrorDialog(int code) {
		Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES);		 
	    // Cannot be cancelled, so the user must act on the dialog before using the app.
	    dialog.setCancelable(false);

		dialog.show();
	}

}
