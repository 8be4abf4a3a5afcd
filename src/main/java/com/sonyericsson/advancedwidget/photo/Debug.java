/*
 * Holds compile-time logging switches and two helpers that report a message prefixed with the
 * current thread's name. printException logs it as a warning with a stack trace; throwException
 * hands it to the default uncaught exception handler without throwing it.
 */
package com.sonyericsson.advancedwidget.photo;

import android.util.Log;

public class Debug {

    public static final boolean DEVELOPER_MODE = false;
    public static final boolean LOG = DEVELOPER_MODE && true;
    public static final boolean ERROR_LOG = LOG || true;

    public static void printException(final String logTag, final String message) {
        Exception exception = new Exception("[" + Thread.currentThread().getName() + "] "
                + message);
        exception.fillInStackTrace();
        Log.w(logTag, message, exception);
    }

    public static void throwException(final String message) {
        Exception exception = new Exception("[" + Thread.currentThread().getName() + "] "
                + message);
        exception.fillInStackTrace();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                exception);
    }
}
