/*
 * Presentation (laser and annotation) state. Only the ink colours exist so far, for the guide's
 * drawn scenes; the laser and annotation parts come with their own issue. COLORS[0] is the default
 * red that PortedPresentationWindow already uses and COLORS[1] the blue the guide shows after a
 * colour switch.
 */
package com.bratevo.enhance.v2;

final class PenPresentation {
    static final int[] COLORS = {
        0xFFFF001F, 0xFF007AFF, 0xFF34C759, 0xFFFFCC00, 0xFFAF52DE, 0xFFFF9500
    };

    private PenPresentation() {}
}
