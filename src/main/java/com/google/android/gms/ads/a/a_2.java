/*
 * Declares seven static final int constants in a nested class, numbered consecutively from s1
 * through s7.
 */
package com.google.android.gms.ads.a;

/**
 * Resource id constants.
 */
public final class a_2 {

  public static final class a_3 {

    /**
     * The values step by one, from 2131559589 up to 2131559595 at s7.
     */
    public static final int s1 = 2131559589;
    public static final int s2 = 2131559590;
    public static final int s3 = 2131559591;
    public static final int s4 = 2131559592;
    public static final int s5 = 2131559593;
    public static final int s6 = 2131559594;
    public static final int s7 = 2131559595;
  }
}
