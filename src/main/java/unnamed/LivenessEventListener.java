package unnamed;

public interface LivenessEventListener {
    void onLivenessStatus(LivenessStatus status);
}
