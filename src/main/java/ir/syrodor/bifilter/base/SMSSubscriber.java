/*
 * Callback that receives the whole body of each incoming SMS as one string.
 */
package ir.syrodor.bifilter.base;

public interface SMSSubscriber {
    void onRecieve(String sms);
}
