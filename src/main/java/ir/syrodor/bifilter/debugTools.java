/*
 * Sends a message to Android's debug log under the debugTools tag, where the tests read it back.
 */
package ir.syrodor.bifilter;

import android.util.Log;

public class debugTools {
    public static void consoleLog(String msg) {
        Log.d("debugTools", msg);
    }
}
