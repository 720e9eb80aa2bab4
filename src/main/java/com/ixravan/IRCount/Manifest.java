/*
 * Declares the app's custom permission name constants, one for cloud push messages and one for map
 * data.
 */
package com.ixravan.IRCount;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixravan.IRCount.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.ixravan.IRCount.permission.MAPS_RECEIVE";
    }
}
