/*
 * Message content kinds, where File through DocShare count as file types and the last two are
 * UI-only.
 */
package com.pelvino.tritonsdk;

public enum MOCA_IM_TYPE {
    Text,
    File,
    Picture,
    Audio,
    Video,
    DocShare,

    UiInfo,
    UiError
}
