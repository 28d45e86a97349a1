package unnamed;

/** A session at the liveness service, or the error that kept it from starting. */
public final class SessionInfo {
    /**
     * Plain mutable holder: fields stay null or false until set.
     */
    public String id;
    public String tag;
    public ResultError error;
    /** The service's answer for this session, once it came. */
    public String resultData;
    public boolean videoDisabled;
}
