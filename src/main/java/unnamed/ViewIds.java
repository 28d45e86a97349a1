package unnamed;

/** View id of the result fragment's container inside the completed layout. */
public final class ViewIds {
    public static final int CONTAINER = R.id.result_container;

    private ViewIds() {
    }
}
