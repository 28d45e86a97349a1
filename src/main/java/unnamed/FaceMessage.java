package unnamed;

/**
 * Messages of the face-liveness core, in the order of the core's message codes: the activity
 * switches on the ordinal. The last one carries a number (getValue) that is shown as it is.
 */
public enum FaceMessage {
    eFL_Message_None,
    eFL_Message_FitFaceIntoOval,
    eFL_Message_FollowTheArrow,
    eFL_Message_MoveCloser,
    eFL_Message_MoveAway,
    eFL_Message_HoldStill,
    eFL_Message_Scanning,
    eFL_Message_TurnHead,
    eFL_Message_lowBrightness,
    eFL_Message_RemoveOcclusion,
    eFL_Message_InProgress,
    eFL_Message_AlmostDone,
    eFL_Message_Finishing,
    eFL_Message_Cancelling,
    /**
     * The ordinals must match the core's codes, so constants go only where the core has them.
     */
    eFL_Message_Value;

    /**
     * Returns the ordinal, which is the code the core uses.
     */
    public int getValue() {
        return ordinal();
    }
}
