/*
 * Maps raw stylus source types and button codes to named inputs, then to the numbering used for
 * standard buttons and pro gesture slots. Only sources 3 and 8 are targets; everything else
 * classifies as UNKNOWN.
 */
package com.bratevo.enhance.v2;

final class PenInputClassifier {
    enum Input { UNKNOWN, NOTE, SCREENSHOT, FOCUS, PINCH, BODY_DOUBLE_TAP,
        SLIDE_DOWN, SLIDE_UP }

    static boolean targetType(int type) {
        return type == 3
                || type == 8;
    }

    // Type 3 carries standard button codes, type 8 carries pro gesture codes.
    static Input classify(int source, int button) {
        if (source == 3) {
            if (button == 92) return Input.SCREENSHOT;
            if (button == 93) return Input.NOTE;
            if (button == 193 || button == 194) return Input.FOCUS;
            return Input.UNKNOWN;
        }
        if (source == 8) {
            if (button == 195) return Input.BODY_DOUBLE_TAP;
            if (button == 196) return Input.SLIDE_UP;
            if (button == 197) return Input.SLIDE_DOWN;
            // Code 194 means FOCUS under source 3 but PINCH under source 8, so the source has to
            // be checked first.
            if (button == 194) return Input.PINCH;
        }
        return Input.UNKNOWN;
    }

    /**
     * Returns 1–3 for standard inputs and 0 for anything else, including every source 8 gesture.
     */
    static int standardButton(int source, int button) {
        switch (classify(source, button)) {
            case NOTE:
                return 1;
            case SCREENSHOT:
                return 2;
            case FOCUS:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Returns slots 0–3 and -1 for non-gesture input; for example, source 8 with button 196 is
     * SLIDE_UP, slot 2.
     */
    static int proSlot(int source, int button) {
        switch (classify(source, button)) {
            case PINCH:
                return 0;
            case BODY_DOUBLE_TAP:
                return 1;
            case SLIDE_UP:
                return 2;
            case SLIDE_DOWN:
                return 3;
            default:
                return -1;
        }
    }

    private PenInputClassifier() {
    }
}
