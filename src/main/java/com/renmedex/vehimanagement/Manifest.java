/*
 * Defines the app's custom permission names as string constants, each prefixed with the package
 * name, so code can refer to them without repeating the literal text.
 */
package com.renmedex.vehimanagement;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.renmedex.vehimanagement.permission.C2D_MESSAGE";
    public static final String JPUSH_MESSAGE="com.renmedex.vehimanagement.permission.JPUSH_MESSAGE";
    public static final String MESSAGE="com.renmedex.vehimanagement.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE="com.renmedex.vehimanagement.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG="com.renmedex.vehimanagement.permission.PROCESS_PUSH_MSG";
  }
}
