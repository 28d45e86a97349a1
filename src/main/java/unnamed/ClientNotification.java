/*
 * Pairs a LivenessStatus with its LivenessResponse. The Builder fills one instance, and build
 * returns that same instance, not a copy.
 */
package unnamed;

/** A status change of the capture, told to the app's NotificationCallback. */
public final class ClientNotification {
    private LivenessStatus status;
    private LivenessResponse response;

    public LivenessStatus getStatus() {
        return status;
    }

    public LivenessResponse getResponse() {
        return response;
    }

    public static final class Builder {
        private final ClientNotification notification = new ClientNotification();

        /**
         * Both are set together, so a new status always replaces the response too, with null
         * included.
         */
        public Builder setStatus(LivenessStatus status, LivenessResponse response) {
            notification.status = status;
            notification.response = response;
            return this;
        }

        public ClientNotification build() {
            return notification;
        }
    }
}
