/*
 * Stand-in for the store's in-app billing service, which can't be had here. It sends nothing
 * anywhere: billing is reported supported, a purchase request is accepted and left unpaid, and a
 * restore finds nothing bought. Only a test's own call of notifyPurchaseStateChanged reports a
 * purchase. Its answers go through ResponseHandler as the store's would.
 */
package eu.ixtetro.BillingTools;

import android.content.Context;

import eu.ixtetro.BillingTools.Consts.PurchaseState;
import eu.ixtetro.BillingTools.Consts.ResponseCode;

public class BillingService {
    private Context mContext;

    /** A purchase request for one product. */
    public class RequestPurchase {
        public final String mProductId;

        RequestPurchase(String productId) {
            mProductId = productId;
        }
    }

    /** A request for the products this user has bought. */
    public class RestoreTransactions {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /** Returns whether the request could be sent; the answer comes through ResponseHandler. */
    public boolean checkBillingSupported() {
        ResponseHandler.checkBillingSupportedResponse(mContext != null);
        return mContext != null;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        if (mContext == null)
            return false;
        ResponseHandler.responseCodeReceived(new RequestPurchase(productId), ResponseCode.RESULT_OK);
        return true;
    }

    public boolean restoreTransactions() {
        if (mContext == null)
            return false;
        ResponseHandler.responseCodeReceived(new RestoreTransactions(), ResponseCode.RESULT_OK);
        return true;
    }

    public void unbind() {
        mContext = null;
    }

    /** The store's notice that the state of a product changed. */
    public static void notifyPurchaseStateChanged(String productId, PurchaseState purchaseState) {
        ResponseHandler.purchaseResponse(purchaseState, productId, System.currentTimeMillis(), null);
    }
}
