/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.elravo.mycountry2020;

public class SamsungPayment 
{
}
