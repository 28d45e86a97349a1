/*
 * Narrows the androidx Observer to Object, for untyped LiveData values.
 */
package unnamed;

import androidx.lifecycle.Observer;

public interface DataObserver extends Observer<Object> {
}
