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
    static Input classify(int type, int keyCode) {
        if (type == 3) {
            if (keyCode == 92) return Input.SCREENSHOT;
            if (keyCode == 93) return Input.NOTE;
            if (keyCode == 193 || keyCode == 194) return Input.FOCUS;
            return Input.UNKNOWN;
        }
        if (type == 8) {
            if (keyCode == 195) return Input.BODY_DOUBLE_TAP;
            if (keyCode == 196) return Input.SLIDE_UP;
            if (keyCode == 197) return Input.SLIDE_DOWN;
            // Code 194 means FOCUS under type 3 but PINCH under type 8, so the type has to be
            // checked first.
            if (keyCode == 194) return Input.PINCH;
        }
        return Input.UNKNOWN;
    }

    /**
     * Returns 1–3 for standard inputs and 0 for anything else, including every type 8 gesture.
     */
    static int standardButton(int type, int keyCode) {
        switch (classify(type, keyCode)) {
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
     * Returns slots 0–3 and -1 for non-gesture input; for example, type 8 with key code 196 is
     * SLIDE_UP, slot 2.
     */
    static int proSlot(int type, int keyCode) {
        switch (classify(type, keyCode)) {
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
