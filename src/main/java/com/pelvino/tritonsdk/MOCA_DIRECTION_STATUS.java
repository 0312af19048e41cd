/*
 * Ordered delivery states of a message, followed by two UI-only outcomes.
 */
package com.pelvino.tritonsdk;

public enum MOCA_DIRECTION_STATUS {
    None,
    Queued,
    Sending,
    Sent,
    Delivered,
    Received,
    Read,

    UiCancelled,
    UiFailed
}
