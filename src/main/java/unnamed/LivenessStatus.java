/*
 * Status values passed to LivenessEventListener.onLivenessStatus by the result screen.
 */
package unnamed;

public enum LivenessStatus {
    START, PREPARING, NEXT_STAGE, SUCCESS, FAILED, SECTOR_CHANGED, RETRY, PROCESSING
}
