/*
 * The app's receiver of the final response, called by Sdk.sendResponse.
 */
package unnamed;

public interface ResultCallback {
    void onResult(LivenessResponse response);
}
