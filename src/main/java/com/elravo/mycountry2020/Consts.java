/*
 * Maps the billing service's integer codes onto enums by ordinal, so the order of the constants
 * must follow the service's numbering.
 */
package com.elravo.mycountry2020;

/**
 * Billing constants: the purchase states and response codes of Google Play's in-app billing (version 3 numbers them
 * in this order), and the store this build sells through.
 */
public class Consts {
	/** The state of an order; the purchase data's "purchaseState" 0, 1 and 2. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	/** The service's RESPONSE_CODE 0..8. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR, RESULT_ITEM_ALREADY_OWNED, RESULT_ITEM_NOT_OWNED;

		/**
		 * Overloads the generated valueOf(String); an index outside 0..8, such as -1 or 9, gives
		 * RESULT_ERROR instead of an exception.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** The store a build sells through; billingRequest sells through Google Play unless it is one of the others. */
	public enum NamespaceType {
		NAMESPACE_GOOGLE_PLAY, NAMESPACE_TMARKET, NAMESPACE_SHANDA, NAMESPACE_VERIZON, NAMESPACE_AMAZON
	}

	/**
	 * A mutable static, set to Google Play by default.
	 */
	public static NamespaceType namespaceType = NamespaceType.NAMESPACE_GOOGLE_PLAY;
}
