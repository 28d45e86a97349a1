package unnamed;

/** View ids of the activity's fragment containers. */
public final class Ids {
    /**
     * Same values as the R ids; renaming the layout ids breaks these.
     */
    public static final int cameraContainer = R.id.camera_container;
    public static final int uiContainer = R.id.ui_container;

    private Ids() {
    }
}
