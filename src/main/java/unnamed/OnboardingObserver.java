/*
 * An androidx Observer fixed to Object values, adding no methods.
 */
package unnamed;

import androidx.lifecycle.Observer;

public interface OnboardingObserver extends Observer<Object> {
}
