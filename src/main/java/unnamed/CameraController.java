/*
 * The two camera facings; getCameraFacing returns one of them.
 */
package unnamed;

public enum CameraController {
    FRONT, BACK
}
