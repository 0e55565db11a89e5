/*
 * Holds only the Context passed to its constructor and declares no methods.
 */
package ir.syrodor.bifilter.PWA;

import android.content.Context;

public class myketInterface {
    Context mContext;

    public myketInterface(Context context) {
        mContext = context;
    }
}
