/*
 * Gets each LivenessService answer on the main thread through onResult.
 */
package unnamed;

public interface ResultListener {
    void onResult(LivenessResult result);
}
