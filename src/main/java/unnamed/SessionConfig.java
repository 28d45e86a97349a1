package unnamed;

/** What a new session is started with at the service. */
public final class SessionConfig {
    public final String tag;
    public final int rotation;
    public final String deviceId;
    public final LivenessConfig config;

    /**
     * All fields are final, so a different setting needs a new SessionConfig.
     */
    public SessionConfig(String tag, int rotation, String deviceId, LivenessConfig config) {
        this.tag = tag;
        this.rotation = rotation;
        this.deviceId = deviceId;
        this.config = config;
    }
}
