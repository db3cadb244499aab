/*
 * Checks that the app's manifest routes Firebase messaging events to exactly one service, then
 * drives that service with a simulated push message. The service class is looked up through the
 * package manager rather than named, built under Robolectric, and handed a RECEIVE intent. The
 * test passes only if a log line under the tag MyFCMService starts with "onMessageReceived".
 */
package diary.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFCMServiceTest {
    /** A push message reaches the service the manifest registers for messaging events. */
    @Test
    public void aDeliveredMessageReachesOnMessageReceived() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0);
        // Exactly one handler must answer the event, so that taking the first match below is
        // unambiguous.
        assertEquals(1, services.size());
        Class<? extends FirebaseMessagingService> registered =
                Class.forName(services.get(0).serviceInfo.name).asSubclass(FirebaseMessagingService.class);

        FirebaseMessagingService service = Robolectric.buildService(registered, event).create().get();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234567890").putExtra("google.message_id", "0:1").putExtra("greeting", "hello");
        // handleIntent goes through the library's own dispatch, so the check below sees what a
        // delivery triggers; the result is seen only through the log.
        service.handleIntent(message);

        assertTrue(ShadowLog.getLogsForTag("MyFCMService").stream()
                .anyMatch(log -> log.msg.startsWith("onMessageReceived")));
    }
}
