/*
 * Holds the integer resource id that sets the vibration's duration.
 */
package unnamed;

/** Integer resource ids. */
public final class Integers {
    public static final int VIBRATION_DURATION = R.integer.vibration_duration;

    private Integers() {
    }
}
