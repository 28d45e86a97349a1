/*
 * Chooses no upload, an asynchronous upload or a synchronous one.
 */
package unnamed;

public enum UploadMode {
    NOT_UPLOAD, ASYNCHRONOUS_UPLOAD, SYNCHRONOUS_UPLOAD
}
