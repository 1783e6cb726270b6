/*
 * Holds the permission name string the app declares for itself.
 */
package com.meldera.kycar;

public final class Manifest {
  public static final class permission {
    public static final String kycar = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.meldera.kycar";
  }
}
