/* Stand-in for Google Analytics: the hit builders; build() gives the hit's fields as a map. */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
	/**
	 * Field names here are plain words, unlike the library's "&"-prefixed hit parameter keys, so
	 * built maps differ in their keys.
	 */
	protected static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> fields = new LinkedHashMap<String, String>();

		@SuppressWarnings("unchecked")
		protected T set(String name, Object value) {
			fields.put(name, String.valueOf(value));
			return (T) this;
		}

		public T setCustomMetric(int index, float metric) {
			return set("cm" + index, metric);
		}

		public T setCustomDimension(int index, String dimension) {
			return set("cd" + index, dimension);
		}

		public T setNewSession() {
			return set("session", "start");
		}

		/**
		 * Keeps the whole URL as one field; the library parses its utm_ parameters into separate
		 * fields.
		 */
		public T setCampaignParamsFromUrl(String url) {
			return set("campaign", url);
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(fields);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("type", "event");
		}

		public EventBuilder setCategory(String category) {
			return set("category", category);
		}

		public EventBuilder setAction(String action) {
			return set("action", action);
		}

		public EventBuilder setLabel(String label) {
			return set("label", label);
		}

		public EventBuilder setValue(long value) {
			return set("value", value);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			set("type", "screenview");
		}
	}

	public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
		public TransactionBuilder() {
			set("type", "transaction");
		}

		public TransactionBuilder setTransactionId(String id) {
			return set("transactionId", id);
		}

		public TransactionBuilder setAffiliation(String affiliation) {
			return set("affiliation", affiliation);
		}

		public TransactionBuilder setRevenue(double revenue) {
			return set("revenue", revenue);
		}

		public TransactionBuilder setTax(double tax) {
			return set("tax", tax);
		}

		public TransactionBuilder setShipping(double shipping) {
			return set("shipping", shipping);
		}

		public TransactionBuilder setCurrencyCode(String code) {
			return set("currency", code);
		}
	}

	public static class ItemBuilder extends HitBuilder<ItemBuilder> {
		public ItemBuilder() {
			set("type", "item");
		}

		public ItemBuilder setTransactionId(String id) {
			return set("transactionId", id);
		}

		public ItemBuilder setName(String name) {
			return set("name", name);
		}

		public ItemBuilder setSku(String sku) {
			return set("sku", sku);
		}

		public ItemBuilder setCategory(String category) {
			return set("category", category);
		}

		public ItemBuilder setPrice(double price) {
			return set("price", price);
		}

		public ItemBuilder setQuantity(long quantity) {
			return set("quantity", quantity);
		}

		public ItemBuilder setCurrencyCode(String code) {
			return set("currency", code);
		}
	}

	public static class TimingBuilder extends HitBuilder<TimingBuilder> {
		public TimingBuilder() {
			set("type", "timing");
		}

		public TimingBuilder setCategory(String category) {
			return set("category", category);
		}

		public TimingBuilder setValue(long value) {
			return set("value", value);
		}

		public TimingBuilder setVariable(String variable) {
			return set("variable", variable);
		}
	}
}
