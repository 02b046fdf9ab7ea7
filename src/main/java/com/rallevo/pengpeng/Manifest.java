/*
 * Defines the app's custom JPush message permission name as a constant.
 */
package com.rallevo.pengpeng;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.rallevo.pengpeng.permission.JPUSH_MESSAGE";
    }
}
