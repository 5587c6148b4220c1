/*
 * What the presentation overlay shows: IDLE (nothing), LASER (the laser dot) or ANNOTATION (the pen
 * cursor, with the pen drawing ink while `drawing`). PenPresentation hands a Snapshot to
 * PortedPresentationWindow.render on each change.
 */
package com.bratevo.enhance.v2;

final class PresentationState {
    enum Mode { IDLE, LASER, ANNOTATION }

    record Snapshot(Mode mode, boolean drawing) {}

    private PresentationState() {}
}
