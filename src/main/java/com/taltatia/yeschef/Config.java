/*
 * Holds one compile-time switch, android_market, set to true.
 */
package com.taltatia.yeschef;

public class Config {
	public static final boolean android_market = true;
}
