package eu.ixtetro.BillingTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import eu.ixtetro.BillingTools.BillingService.RequestPurchase;
import eu.ixtetro.BillingTools.BillingService.RestoreTransactions;
import eu.ixtetro.BillingTools.Consts.PurchaseState;
import eu.ixtetro.BillingTools.Consts.ResponseCode;
import eu.ixtetro.NativeMedAbbrev.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Lets the user buy the ad-free option. finish() passes the stored purchase state back to the
 * caller as a result extra.
 */
public class BillingActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "TheActivity";
	/**
	 * Used both as the key in the "options" preferences and as the result extra key; AdWrapper
	 * reads the same preference key.
	 */
	public static final String ADFREE_PURCHASE = "Module";
	public static final int ADFREE_NOT_PURCHASED = 256;
	public static final int ADFREE_PURCHASED = 128;
	/**
	 * Returned by getLocalPurchaseState when the preference key is absent; it is never stored.
	 */
	public static final int ADFREE_STATE_UNKNOWN = -1;
	private static final String ADFREE_PURCHASE_CODE = "eu.ixtetro.option.adfree";
	private static final String LOG_TEXT_KEY = "LOG_TEXT";

    private static final String DB_INITIALIZED = "db_initialized";

    private Handler mHandler;

    // UI elements
	private TextView mTextInformation;
    private Button mBtnPurchase;
    private Button mBtnClose;

    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int DIALOG_BILLING_PROBLEM = 3;
    private Set<String> mOwnedItems = new HashSet<String>();
    
    // A connection to the BillingService
    private BillingService mBillingService;
    private DungeonsPurchaseObserver mPurchaseObserver;
    private Cursor mOwnedItemsCursor;

    private String mPayloadContents = null;

    /**
     * If no local purchase state has been stored yet, we send a
     * RESTORE_TRANSACTIONS request to Android Market to get the list of purchased items
     * for this user.
     */
    private void restoreDatabase() {
        // True whenever any value is stored under the key, not just ADFREE_PURCHASED, so the
        // restore request is sent only while the key is absent.
        boolean bAdFreePurchased = getLocalPurchaseState(this, ADFREE_PURCHASE) != ADFREE_STATE_UNKNOWN; 
        if (!bAdFreePurchased) {
            mBillingService.restoreTransactions();
        }
    }

    private void initializeOwnedItems() {
        // Preferences are read off the UI thread; the widget updates are then posted back through
        // mHandler.
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }
    
    private void doInitializeOwnedItems() {
        boolean featureEnabled = getLocalPurchaseState(this, ADFREE_PURCHASE) == ADFREE_PURCHASED;
        
        /*
         * Update UI.
         */
        final boolean featureEnabledFinal = featureEnabled;
        // Views may only be touched on the UI thread, so the update runs on the handler created in
        // onCreate.
        mHandler.post(new Runnable() {
            public void run() {
            	mTextInformation = (TextView) findViewById(R.id.txtInformation);
            	mBtnPurchase = (Button) findViewById(R.id.btnPurchase);
                if (!featureEnabledFinal) {
                	mTextInformation.setText(R.string.purchase_msg_ad_purchase_explain);
                	mBtnPurchase.setEnabled(true);
                    logProductActivity("ADFREE", "not purchased yet");
                } else {
                	mTextInformation.setText(R.string.purchase_msg_ad_purchase_done);
                    mBtnPurchase.setEnabled(false);
                    logProductActivity("ADFREE", "already purchased");
                }
            }
        });
    }

    private enum Managed { MANAGED, UNMANAGED }

    /**
     * Always stores ADFREE_PURCHASED; commit() writes synchronously, so the state is on disk
     * before the UI changes.
     */
    public static void savePurchaseLocalState(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences("options", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt(BillingActivity.ADFREE_PURCHASE, BillingActivity.ADFREE_PURCHASED);
    	editor.commit();
    }
    /**
     * purchaseItem is not used; the ADFREE_PURCHASE key is always read. The default 256 is never
     * returned because contains() is checked first.
     */
    public static int getLocalPurchaseState(Context context, String purchaseItem) {
    	SharedPreferences  prefs = context.getSharedPreferences("options", Context.MODE_PRIVATE);
    	return (prefs.contains(BillingActivity.ADFREE_PURCHASE) ? prefs.getInt(BillingActivity.ADFREE_PURCHASE, BillingActivity.ADFREE_NOT_PURCHASED) : BillingActivity.ADFREE_STATE_UNKNOWN);
    }

    /**
     * Called when this activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

        // Must come before setContentView; Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        

        // Create a handler with which we
        // can post runnables to the UI thread.
        mHandler = new Handler();

        // Create an observer to handle Market purchase requests
        mPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
  
        // Create the service that will be used to send
        // Market purchase requests.
        mBillingService = new BillingService();
        // The context is set before any billing request is made below.
        mBillingService.setContext(this);

        // Set up the UI widgets
        setupWidgets();

        // Check if billing is supported.
        ResponseHandler.register(mPurchaseObserver);
        // A false return means the request could not be sent, so the user is told the Market
        // cannot be reached.
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
        
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Start listening for Market purchase responses.
        ResponseHandler.register(mPurchaseObserver);
        // Runs on every start, so a purchase recorded while the screen was hidden is shown.
        initializeOwnedItems();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Stop listening to Market purchases.
        ResponseHandler.unregister(mPurchaseObserver);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service connection opened by the billing requests.
        mBillingService.unbind();
    }

    /**
     * Always reports RESULT_OK, whether closed by the button, a dialog or a completed purchase. An
     * unknown state (-1) is reported as ADFREE_NOT_PURCHASED, so callers see only 128 or 256.
     */
    @Override
    public void finish() {
		Intent i = new Intent();
		int nPurchased;
    	if (getLocalPurchaseState(this, ADFREE_PURCHASE) == ADFREE_PURCHASED) {
    		nPurchased = ADFREE_PURCHASED;
    	} else {
    		nPurchased = ADFREE_NOT_PURCHASED;
    	}
		i.putExtra(ADFREE_PURCHASE, nPurchased);
		setResult(RESULT_OK, i);
		super.finish();
    }

    /* Save instance data */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        /*  savedInstanceState
         * This bundle has also been passed to onCreate.
         * This bundle contains the data it most recently supplied
         * in onSaveInstanceState(Bundle).
         * Note: Otherwise it is null.
         */
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.msgbox_cannot_connect_title,
                        R.string.msgbox_cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.msgbox_billing_not_supported_title,
                        R.string.msgbox_billing_not_supported_message);
                break;
            case DIALOG_BILLING_PROBLEM:
            	dialog = createDialog(R.string.msgbox_purchase_problem_title, R.string.msgbox_purchase_problem_message);
            	break;
        }
        return dialog;
    }

    private Dialog createDialog(int titleId, int messageId) {
        // The help URL resource may hold %lang% and %region% placeholders.
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable: the user must pick OK, which finishes the activity, or Learn more, which
        // opens the help page and leaves the dialog up.
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.button_title_learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and
     * the pattern "%region%" will be replaced with the device's country code.
     *
     * @param str the string to replace the language/country within
     * @return a string containing the local language and region codes
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            // Example: with locale en_US, "%lang%" becomes "en" and "%region%" becomes "us". A
            // locale without a country turns "%region%" into an empty string.
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
    
    /**
     * Looks up the buttons and attaches the click listener.
     */
    private void setupWidgets() {
    	mBtnPurchase = (Button) findViewById(R.id.btnPurchase);
    	mBtnPurchase.setEnabled(false);
    	mBtnPurchase.setOnClickListener(this);
    	mBtnClose = (Button) findViewById(R.id.btnClose);
    	mBtnClose.setOnClickListener(this);
    }

    /**
     * This is the anchor for starting a purchase.
     * This method is called when the user clicks on the Buy button on the screen.
     * @param v the Buy button
     */
    public void onClick(View v) {
    	// Buttons are matched by identity against the two fields set in setupWidgets.
    	if (v == mBtnPurchase) {
			// A false return means the request could not be sent, so the not-supported dialog is
			// shown.
			if (!mBillingService.requestPurchase(ADFREE_PURCHASE_CODE, mPayloadContents)) {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		} else if (v == mBtnClose) {
			finish();
		}
    }

    private void prependLogEntry(CharSequence cs) {
    }

    /**
     * Formats the entry as "product: activity" with the product name in bold.
     */
    private void logProductActivity(String product, String activity) {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(Html.fromHtml("<b>" + product + "</b>: "));
        contents.append(activity);
        prependLogEntry(contents);
    }

    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class DungeonsPurchaseObserver extends PurchaseObserver {
        public DungeonsPurchaseObserver(Handler handler) {
            // Passes the activity to the base class; mActivity used below comes from there.
            super(BillingActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (supported) {
                // Billing works, so purchases are restored only if nothing is stored locally yet.
                restoreDatabase();
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
			}


			// Only PURCHASED changes state: the flag is saved before the UI is updated. Other
			// states are only logged.
			if (purchaseState == PurchaseState.PURCHASED) {
				savePurchaseLocalState(mActivity);
				
				mBtnPurchase.setEnabled(false);
				mTextInformation.setText(R.string.purchase_msg_ad_purchase_done);
			}

		}

        @Override
        public void onRequestPurchaseResponse(RequestPurchase request,
                ResponseCode responseCode) {
            // OK and user cancel are only logged. Unavailable and error codes show the problem
            // dialog. A developer error triggers a restore attempt. Other codes are ignored.
            if (responseCode == ResponseCode.RESULT_OK) {
                logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
                logProductActivity(request.mProductId, "dismissed purchase dialog");
            } else if (responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE ||
				responseCode == ResponseCode.RESULT_SERVICE_UNAVAILABLE ||
				responseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE ||
				responseCode == ResponseCode.RESULT_ERROR) {
				showDialog(DIALOG_BILLING_PROBLEM);
			} else if (responseCode == ResponseCode.RESULT_DEVELOPER_ERROR) {
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
                restoreDatabase();
            }
        }

        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request,
                ResponseCode responseCode) {
            if (responseCode == ResponseCode.RESULT_OK) {
            }
        }
    }
}
