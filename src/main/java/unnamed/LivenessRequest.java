package unnamed;

/** A liveness check of one session: its face image (base64 JPEG) and, uploaded with it, its video. */
public final class LivenessRequest {
    /**
     * Decoded in LivenessService.sendRequest; null gives a response without face images.
     */
    public String base64Image;
    public String publicKey;
    public String sessionId;
    public String tag;
    /** The session's video, joined to the request in synchronous upload mode. */
    public byte[] video;
}
