package com.pelvino.tritonsdk;

/**
 * Hardware video codecs the camera info can name; none is used (the engine is told hwCodec 0).
 */
public enum CodecType {
    /**
     * The only value, ordinal 0: no hardware codec.
     */
    NOCODEC
}
