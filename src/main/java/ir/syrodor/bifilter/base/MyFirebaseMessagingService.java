/*
 * Stores the latest messaging token in a public static field that any code can read, and
 * subscribes the app instance to a topic through FirebaseMessaging.
 */
package ir.syrodor.bifilter.base;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static String mytoken;

    @Override
    public void onNewToken(String token) {
        mytoken = token;
    }

    public static void subscribe(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }
}
