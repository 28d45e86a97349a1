/*
 * Receives client notifications; Sdk keeps the app's instance in notificationCallback.
 */
package unnamed;

public interface NotificationCallback {
    void onClientNotification(ClientNotification notification);
}
