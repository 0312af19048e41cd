/*
 * Lists the call lifecycle states that CallSession stores, sets by name and classifies.
 */
package com.pelvino.tritonsdk;

public enum CallState
{
    None,
    PreInit,
    Init,
    Request,
    CallAcceptedOnOtherDevice,
    Connecting,
    SessionProgress183EarlyMedia,
    PreActive,
    Active,
    Timeout,
    Rejected,
    End,
    Terminated,
    Failed
}
