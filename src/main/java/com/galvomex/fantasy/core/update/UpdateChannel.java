package com.galvomex.fantasy.core.update;

/** Which line of releases an update belongs to. */
public enum UpdateChannel {
    RELEASE,
    BETA
}
