/*
 * Callback reporting a finished test's type, function number and result.
 */
package com.elravo.mycountry2020;

public interface  TestsListener
{
    public void TestFinished(int testType, int functionNum, int testResult);
}
