/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package it.ixdevex.timcloud;

public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "it.ixdevex.timcloud.permission.C2D_MESSAGE";
	}
}
