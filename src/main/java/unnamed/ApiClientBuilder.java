/*
 * Collects the service URL and two optional listeners; build passes them to a new ApiUploader.
 * Setters return the builder for chaining, and listeners never set stay null.
 */
package unnamed;

/** Builds the uploader of session videos to the service at the given URL. */
public final class ApiClientBuilder {
    private final String url;
    private FaceImageListener faceImageListener;
    private AnalyticsListener analyticsListener;

    public ApiClientBuilder(String url) {
        this.url = url;
    }

    public ApiClientBuilder setFaceImageListener(FaceImageListener listener) {
        this.faceImageListener = listener;
        return this;
    }

    public ApiClientBuilder setAnalyticsListener(AnalyticsListener listener) {
        this.analyticsListener = listener;
        return this;
    }

    /**
     * Each call creates a new uploader with the values set so far.
     */
    public ApiUploader build() {
        return new ApiUploader(url, faceImageListener, analyticsListener);
    }
}
