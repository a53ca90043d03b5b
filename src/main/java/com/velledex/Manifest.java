/*
 * Custom permission name strings under the com.velledex package, as constants for code.
 */
package com.velledex;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.velledex.permission.C2D_MESSAGE";
    public static final String RESTRICT_ACCESS = "com.velledex.RESTRICT_ACCESS";
  }
}
