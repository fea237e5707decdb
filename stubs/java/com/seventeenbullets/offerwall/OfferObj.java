/* Stand-in for the offerwall SDK: one offer as the offer window shows it; only the fields the app reads. */
package com.seventeenbullets.offerwall;

public class OfferObj {
	public String iconURL;
	public String windowTitle;
	public String terms;
	public String name;
	public String cost;
	public int amount;
	public String buttonText;
	public String appURL;
}
