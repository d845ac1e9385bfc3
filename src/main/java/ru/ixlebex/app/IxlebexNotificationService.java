/*
 * Reads other apps' notifications through a notification listener and exposes them to static
 * callers elsewhere in the app. The system's connect and disconnect callbacks set a shared static
 * weak reference to the live service instance, and every static helper returns false or an empty
 * result while that reference is empty. One helper finds a ringing alarm and fires its snooze or
 * dismiss button; another collects short text summaries of recent notifications as JSON.
 */
package ru.ixlebex.app;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class IxlebexNotificationService extends NotificationListenerService {
    
    /**
     * Volatile, so static helpers on other threads see the latest value; an empty reference means
     * the listener is not bound.
     */
    private static volatile WeakReference<IxlebexNotificationService> instanceRef = new WeakReference<>(null);
    
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instanceRef = new WeakReference<>(this);
    }
    
    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // Clearing the reference makes isConnected false, so helpers stop calling into an unbound
        // service.
        instanceRef = new WeakReference<>(null);
    }
    
    public static boolean isConnected() {
        return instanceRef.get() != null;
    }
    
    public static boolean dismissRingingAlarm() {
        return triggerAlarmAction(false);
    }
    
    public static boolean snoozeRingingAlarm() {
        return triggerAlarmAction(true);
    }
    
    /**
     * Returns true only after sending one action's intent; a missing service, no matching action,
     * or any exception yields false.
     */
    private static boolean triggerAlarmAction(boolean snooze) {
        IxlebexNotificationService service = instanceRef.get();
        if (service == null) return false;
        try {
            StatusBarNotification[] active = service.getActiveNotifications();
            if (active == null) return false;
            for (StatusBarNotification sbn : active) {
                Notification n = sbn.getNotification();
                if (n == null || n.actions == null) continue;
                // Lowercasing makes the package checks case-insensitive; a null package becomes
                // empty, so only the "alarm" category can qualify it.
                String pkg = sbn.getPackageName() != null ? sbn.getPackageName().toLowerCase() : "";
                boolean isAlarm = Notification.CATEGORY_ALARM.equals(n.category)
                        || pkg.contains("clock")
                        || pkg.contains("alarm")
                        || pkg.contains("deskclock")
                        || pkg.contains("timer");
                if (!isAlarm) continue;
                for (Notification.Action a : n.actions) {
                    if (a == null || a.actionIntent == null || a.title == null) continue;
                    String title = a.title.toString().toLowerCase();
                    boolean isSnooze = title.contains("отлож") || title.contains("дрем")
                            || title.contains("snooze") || title.contains("позже");
                    boolean isDismiss = title.contains("выкл") || title.contains("стоп")
                            || title.contains("отключ") || title.contains("закры")
                            || title.contains("dismiss") || title.contains("stop")
                            || title.contains("off") || title.contains("отмен");
                    // The flag picks which keyword set must appear in the lowercased button title;
                    // the first matching action, in notification then action order, is the one
                    // sent.
                    if (snooze ? isSnooze : isDismiss) {
                        a.actionIntent.send();
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {}
        return false;
    }
    
    /**
     * Builds up to six {app, text} objects; if the service is absent the array is empty, and an
     * exception partway returns the entries gathered so far.
     */
    public static JSONArray getRecentNotifications() {
        JSONArray result = new JSONArray();
        IxlebexNotificationService service = instanceRef.get();
        if (service == null) return result;
        try {
            StatusBarNotification[] active = service.getActiveNotifications();
            if (active == null) return result;
            PackageManager pm = service.getPackageManager();
            int cnt = 0;
            for (StatusBarNotification sbn : active) {
                // The counter rises only for added entries, so skipped notifications do not use up
                // the six slots.
                if (cnt >= 6) break;
                if (sbn.isOngoing()) continue;
                String pkg = sbn.getPackageName();
                // Skips this app's own notifications and system notifications.
                if (pkg == null || pkg.equals(service.getPackageName())
                        || pkg.equals("android") || pkg.equals("com.android.systemui")) continue;
                Notification n = sbn.getNotification();
                if (n == null || n.extras == null) continue;
                Bundle extras = n.extras;
                CharSequence titleCs = extras.getCharSequence(Notification.EXTRA_TITLE);
                CharSequence textCs = extras.getCharSequence(Notification.EXTRA_TEXT);
                String combined = "";
                if (titleCs != null && titleCs.length() > 0) combined = titleCs.toString();
                if (textCs != null && textCs.length() > 0) {
                    // For example, title "Bank" and text "Payment" give "Bank: Payment", while a
                    // notification with only text gives the text alone.
                    combined = combined.isEmpty() ? textCs.toString() : combined + ": " + textCs;
                }
                if (combined.trim().isEmpty()) continue;
                // The package name stays as the app name if the label lookup fails or returns an
                // empty label.
                String appName = pkg;
                try {
                    ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                    CharSequence label = pm.getApplicationLabel(info);
                    if (label != null && label.length() > 0) appName = label.toString();
                } catch (Exception ignored) {}
                JSONObject o = new JSONObject();
                o.put("app", appName);
                // Cutting happens after title and text are joined, so a 200-character string keeps
                // its first 140 characters.
                if (combined.length() > 140) combined = combined.substring(0, 140);
                o.put("text", combined);
                result.put(o);
                cnt++;
            }
        } catch (Exception ignored) {}
        return result;
    }
}
