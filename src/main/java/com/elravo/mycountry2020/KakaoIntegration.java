/*
 * Declares an empty class with no fields or methods.
 */
package com.elravo.mycountry2020;

public class KakaoIntegration
{
}
