/*
 * Base class for a screen that reacts to billing answers. ResponseHandler calls the
 * package-private post methods from whatever thread delivers an answer. Each post method wraps its
 * arguments in a Runnable and posts it to the handler, so the matching abstract callback runs
 * later on that handler's thread, in posting order. A subclass implements the four callbacks and
 * reaches its screen through mActivity.
 */
package eu.ixtetro.BillingTools;

import android.app.Activity;
import android.os.Handler;

import eu.ixtetro.BillingTools.BillingService.RequestPurchase;
import eu.ixtetro.BillingTools.BillingService.RestoreTransactions;
import eu.ixtetro.BillingTools.Consts.PurchaseState;
import eu.ixtetro.BillingTools.Consts.ResponseCode;

/**
 * Receives the store's answers from {@link ResponseHandler}. Every callback runs on the thread of
 * the handler given to the constructor, the UI thread of the activity.
 */
public abstract class PurchaseObserver {
    /**
     * Kept for subclasses; the base class never reads it itself.
     */
    protected final Activity mActivity;
    /**
     * Every post method queues on this handler, so a callback never runs inside the post call
     * itself, even when posting from the handler's own thread.
     */
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

    /**
     * The parameters are final so the anonymous Runnable can capture them; the callback sees the
     * values as they were at posting time.
     */
    void postBillingSupported(final boolean supported) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    /**
     * The quantity is passed through unchanged, and ResponseHandler always supplies 1.
     */
    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final RestoreTransactions request, final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
