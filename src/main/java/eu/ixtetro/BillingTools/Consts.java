/*
 * Two enums that the billing classes pass around: PurchaseState tells what became of an item, and
 * ResponseCode tells the outcome of a purchase or restore request as ResponseHandler forwards it
 * to the observer.
 */
package eu.ixtetro.BillingTools;

/**
 * States and response codes of the store's in-app billing.
 */
public class Consts {
    /** The state of a purchased item as the store reports it. */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED,
    }

    /** The store's answer to a billing request. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR,
    }
}
