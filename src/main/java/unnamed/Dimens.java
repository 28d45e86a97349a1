/*
 * Exposes the oval shift dimension resource id as a named constant.
 */
package unnamed;

/** Dimension resource ids. */
public final class Dimens {
    public static final int OVAL_SHIFT = R.dimen.oval_shift;

    private Dimens() {
    }
}
