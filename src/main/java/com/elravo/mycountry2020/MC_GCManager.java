/*
 * Declares an empty public class with no fields or methods.
 */
package com.elravo.mycountry2020;

public class MC_GCManager {}
