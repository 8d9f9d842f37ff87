package com.sinch.android.rtc.calling;

/**
 * Stand-in (see com.sinch.android.rtc.Sinch): the ends the switchboard gives a call.
 */
public enum CallEndCause {
    /**
     * Only four causes here; the Sinch SDK also has others, such as DENIED and NO_ANSWER.
     */
    HUNG_UP, CANCELED, TIMEOUT, FAILURE
}
