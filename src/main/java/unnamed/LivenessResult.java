package unnamed;

/** The service's answer to a liveness request. */
public final class LivenessResult {
    private final LivenessResponse response;
    /**
     * True only when the service answered with final set; never true when no answer was read.
     */
    private final boolean isFinal;
    /**
     * Holds service_unreachable when no answer came back.
     */
    private final int[] errorMessages;

    public LivenessResult(LivenessResponse response, boolean isFinal, int[] errorMessages) {
        this.response = response;
        this.isFinal = isFinal;
        this.errorMessages = errorMessages;
    }

    public LivenessResponse getResponse() {
        return response;
    }

    public boolean isFinal() {
        return isFinal;
    }

    /** Reasons of a failed check, as string resource ids. */
    public int[] getErrorMessages() {
        return errorMessages;
    }
}
