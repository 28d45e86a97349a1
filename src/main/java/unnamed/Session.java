package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Texts that the app gives for this run, by string resource id (Strings); others come from resources. */
public final class Session {
    /**
     * Keyed by a Strings id. An id missing here keeps its resource text.
     */
    public final Map<Integer, String> texts = new HashMap<>();
}
