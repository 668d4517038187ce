package io.lorlato.api;

/** A finding against the project's baseline: NEW, EXISTING, or UNKNOWN when there is no baseline. */
public enum BaselineState {
    NEW, EXISTING, UNKNOWN
}
