/*
 * Static relay between the billing service and a single PurchaseObserver. Only one observer is
 * held at a time: register replaces any previous one, and unregister clears it only when given
 * that same instance, so a stale screen that unregisters late cannot detach a newer one. Each
 * response method forwards to the observer's post method, which queues the callback on the
 * observer's handler.
 */
package eu.ixtetro.BillingTools;

import eu.ixtetro.BillingTools.BillingService.RequestPurchase;
import eu.ixtetro.BillingTools.BillingService.RestoreTransactions;
import eu.ixtetro.BillingTools.Consts.PurchaseState;
import eu.ixtetro.BillingTools.Consts.ResponseCode;

/**
 * Hands the billing service's answers to the registered observer. Answers that arrive while no
 * observer is registered are dropped.
 */
public class ResponseHandler {
    /**
     * Read and written only inside the class-wide lock, so registering and forwarding never
     * interleave.
     */
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer)
            sPurchaseObserver = null;
    }

    public static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null)
            sPurchaseObserver.postBillingSupported(supported);
    }

    /**
     * Every purchase is reported to the observer with quantity 1.
     */
    public static synchronized void purchaseResponse(PurchaseState purchaseState, String productId,
            long purchaseTime, String developerPayload) {
        if (sPurchaseObserver != null)
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
    }

    public static synchronized void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
        if (sPurchaseObserver != null)
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
    }

    public static synchronized void responseCodeReceived(RestoreTransactions request, ResponseCode responseCode) {
        if (sPurchaseObserver != null)
            sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
    }
}
