/*
 * Pairs a SKU string with a display string given to the constructor.
 */
package com.elravo.mycountry2020;

public class SamsungSKU 
{
	public String mSKU;
	public String mDisplay;
	
	public SamsungSKU( String sku, String display )
	{
		mSKU = sku;
		mDisplay = display;
	}
};
