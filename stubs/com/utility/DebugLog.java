// Stand-in for com.utility.DebugLog, the maker's logging helper (not served). Writes to Android's log
// under the calling class's name; a Throwable is logged with its stack trace.
package com.utility;

import android.util.Log;

public class DebugLog {

    public static void logd(Object message) {
        Log.d(callerTag(), text(message));
    }

    public static void loge(Object message) {
        Log.e(callerTag(), text(message));
    }

    private static String text(Object message) {
        return message instanceof Throwable ? Log.getStackTraceString((Throwable) message) : String.valueOf(message);
    }

    /**
     * Element 0 is getStackTrace, 1 this method, 2 logd/loge, 3 their caller.
     */
    private static String callerTag() {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + ":" + caller.getLineNumber();
    }
}
