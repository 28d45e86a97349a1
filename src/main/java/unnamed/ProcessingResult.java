package unnamed;

/** The face processor's state after a frame, posted to the session store's results. */
public final class ProcessingResult {
    /**
     * All fields are final; a result never changes after it is posted.
     */
    public final FaceMessage message;
    public final float progress;
    public final int sector;

    public ProcessingResult(FaceMessage message, float progress, int sector) {
        this.message = message;
        this.progress = progress;
        this.sector = sector;
    }
}
