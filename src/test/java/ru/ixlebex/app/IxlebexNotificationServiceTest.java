/*
 * Robolectric tests for the notification listener's static API. Before each test the listener is
 * found, built and connected. Tests then post fake notifications into the shadow's active list.
 * They check the values the static calls return and the broadcasts fired when an action button is
 * sent.
 */
package ru.ixlebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.service.notification.NotificationListenerService;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IxlebexNotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private IxlebexNotificationService service;
    /**
     * Pre-incremented in post, so ids start at 1. JUnit makes a new instance for each test, so the
     * count restarts every test.
     */
    private int id;

    /** As Android does: finds the listener through the app's manifest, creates and connects it. */
    @Before
    public void connect() throws Exception {
        // get(0) takes the first matching service and throws if the manifest declares none for the
        // listener interface.
        ServiceInfo info = app.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE), 0).get(0).serviceInfo;
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, info.permission);
        // asSubclass throws ClassCastException if the manifest names a class outside
        // IxlebexNotificationService's hierarchy.
        service = Robolectric.buildService(
                Class.forName(info.name).asSubclass(IxlebexNotificationService.class)).create().get();
        // create() only runs onCreate, so the connection callback has to be invoked explicitly.
        service.onListenerConnected();
    }

    /**
     * Each button label becomes an action whose PendingIntent broadcasts an Intent with that label
     * as its action. This lets sent() tell which button fired.
     */
    private Notification.Builder note(String title, String text, String... buttons) {
        Notification.Builder b = new Notification.Builder(app, "c").setContentTitle(title).setContentText(text);
        for (String button : buttons) {
            b.addAction(new Notification.Action.Builder(null, button, PendingIntent.getBroadcast(
                    app, 0, new Intent(button), PendingIntent.FLAG_IMMUTABLE)).build());
        }
        return b;
    }

    private void post(String pkg, Notification.Builder b) {
        shadowOf(service).addActiveNotification(pkg, ++id, b.build());
    }

    private List<String> sent() {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).toList();
    }

    @Test
    public void listenerIsBoundUntilDisconnected() {
        assertTrue(IxlebexNotificationService.isConnected());
        // The alarm is active while the listener disconnects, so the false results below come from
        // disconnection rather than from there being no alarm.
        post("com.android.deskclock", note("Alarm", "7:00", "Snooze", "Dismiss"));
        service.onListenerDisconnected();
        assertFalse(IxlebexNotificationService.isConnected());
        assertFalse(IxlebexNotificationService.dismissRingingAlarm());
        assertFalse(IxlebexNotificationService.snoozeRingingAlarm());
        assertEquals("[]", IxlebexNotificationService.getRecentNotifications().toString());
        assertEquals(List.of(), sent());
    }

    @Test
    public void dismissSendsOnlyTheAlarmsDismissButton() {
        post("com.example.chat", note("Chat", "Hi", "Stop"));
        assertFalse(IxlebexNotificationService.dismissRingingAlarm());
        // Only the alarm-category notification's Dismiss may fire. The chat's Stop and the alarm's
        // Snooze must stay unsent.
        post("com.example.wake", note("Wake up", null, "Snooze", "Dismiss").setCategory(Notification.CATEGORY_ALARM));
        assertTrue(IxlebexNotificationService.dismissRingingAlarm());
        assertEquals(List.of("Dismiss"), sent());
    }

    @Test
    public void snoozeSendsOnlyTheAlarmsSnoozeButton() {
        // This notification has only the Russian turn-off button and no snooze button, so snooze
        // is expected to fail.
        post("com.example.clock", note("Будильник", null, "Выключить"));
        assertFalse(IxlebexNotificationService.snoozeRingingAlarm());
        // Snooze is expected to find the Russian snooze label here, even without an alarm
        // category.
        post("com.example.TIMER", note("Timer", null, "Stop", "Отложить"));
        assertTrue(IxlebexNotificationService.snoozeRingingAlarm());
        assertEquals(List.of("Отложить"), sent());
    }

    @Test
    public void summarisesOtherAppsNotifications() {
        // The installed label "Bank" should replace the package name. The uninstalled chat app
        // falls back to its package name.
        PackageInfo bank = new PackageInfo();
        bank.packageName = "com.example.bank";
        bank.applicationInfo = new ApplicationInfo();
        bank.applicationInfo.packageName = bank.packageName;
        bank.applicationInfo.nonLocalizedLabel = "Bank";
        shadowOf(app.getPackageManager()).installPackage(bank);
        post("com.example.bank", note("Bank", "Payment"));
        post("com.example.chat", note(null, "Hi"));
        // Title and text join as "title: text". A null title leaves the text alone.
        assertEquals("[{\"app\":\"Bank\",\"text\":\"Bank: Payment\"},{\"app\":\"com.example.chat\",\"text\":\"Hi\"}]",
                IxlebexNotificationService.getRecentNotifications().toString());
    }

    @Test
    public void summariesSkipWithoutUsingSlotsKeepSixAndCutText() throws Exception {
        // Ongoing, "android", system UI, own-package and empty notifications are all expected to
        // be skipped.
        post("com.example.music", note("Song", "Playing").setOngoing(true));
        post("android", note("System", "x"));
        post("com.android.systemui", note("UI", "x"));
        post("ru.ixlebex.app", note("Own", "x"));
        post("com.example.empty", note(null, null));
        post("com.example.news", note("x".repeat(200), null));
        for (int i = 0; i < 6; i++) post("com.example.app" + i, note("T", String.valueOf(i)));
        JSONArray recent = IxlebexNotificationService.getRecentNotifications();
        // Thirteen are posted and five are skipped. Of the seven that remain, the first six are
        // kept: news, then app0 to app4. So app5 is dropped and index 5 reads "T: 4".
        assertEquals(6, recent.length());
        // The 200-character title is cut to 140.
        assertEquals("x".repeat(140), recent.getJSONObject(0).getString("text"));
        assertEquals("T: 4", recent.getJSONObject(5).getString("text"));
    }
}
