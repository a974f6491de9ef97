/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.taltatia.yeschef;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.taltatia.yeschef.permission.C2D_MESSAGE";
	}
}
