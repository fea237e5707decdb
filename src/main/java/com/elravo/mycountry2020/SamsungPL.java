/*
 * Pairs a SKU string with an mDevPL string, both given to the constructor.
 */
package com.elravo.mycountry2020;

public class SamsungPL 
{
	public String mSKU;
	public String mDevPL;
	
	public SamsungPL( String sku, String devpl)
	{
		mSKU = sku;
		mDevPL = devpl;
	}
};
