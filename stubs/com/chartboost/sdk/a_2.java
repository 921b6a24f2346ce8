// Stand-in for Chartboost's SDK entry (obfuscated): the Acb adapters only check that the SDK is there.
package com.chartboost.sdk;

public class a_2 {
}
