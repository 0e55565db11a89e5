/*
 * Joins the parts of each received SMS broadcast into one text and hands it to every registered
 * SMSSubscriber. Subscribers join and leave through static methods, so the list outlives any
 * single receiver instance. The CopyOnWriteArrayList lets a subscriber unsubscribe during delivery
 * without breaking the loop.
 */
package ir.syrodor.bifilter.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSReceiver extends BroadcastReceiver {
    private static final List<SMSSubscriber> subscribers = new CopyOnWriteArrayList<>();

    public static void subscribe(SMSSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public static void unsubscribe(SMSSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder text = new StringBuilder();
        // A long SMS arrives as several parts, and their bodies are joined in order.
        for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            text.append(part.getMessageBody());
        }
        for (SMSSubscriber subscriber : subscribers) {
            subscriber.onRecieve(text.toString());
        }
    }
}
