package com.talrinix.sdk.utils;

/**
 * Where a report comes from: the file and method that call these.
 */
public class CodeAttributes {

    public static String getFileName() {
        return new Throwable().getStackTrace()[1].getFileName();
    }

    public static String getMethodName() {
        return new Throwable().getStackTrace()[1].getMethodName();
    }
}
