/**
 * Turns a per-frame key bitmask into press events. Each update reads keyState, or the next
 * keyBuffer entry while bufferPos is nonzero, and marks as pressed the bits that were clear on the
 * previous update. A second press of the same keys within five updates of the first is also
 * reported by isRepeated, for that one update only. isPressed(0) is true only when nothing was
 * newly pressed. Callers such as GridMenu call reset after handling a press, and reset clears all
 * state. keyToMask maps device key codes to these bits, giving 0 for unknown codes.
 */
public final class KeyInput {
    private static int lastState = 0;
    private static int pressedKeys = 0;
    private static int repeatKeys = 0;

    private static int candidateKeys = 0;
    private static int frameCount = 0;

    public static int keyState = 0;

    private static int[] keyBuffer = new int[6];
    private static int bufferCount = 0;

    private static int bufferPos = 0;

    public static void reset() {
        lastState = 0;
        pressedKeys = 0;
        repeatKeys = 0;
        candidateKeys = 0;
        frameCount = 0;
        keyState = 0;

        for (int i = 0; i < 6; i++) {
            keyBuffer[i] = 0;
        }

        bufferCount = 0;
        bufferPos = 0;
    }

    public static void update() {
        int state;

        if (bufferPos == 0) {
            state = keyState;
        } else {
            state = keyBuffer[bufferPos];
            bufferPos = (bufferPos + 1) % 6;
        }

        pressedKeys = ~lastState & state;
        lastState = state;
        frameCount++;

        if (pressedKeys != 0) {
            if (candidateKeys != 0 && frameCount < 6 && candidateKeys == pressedKeys) {
                repeatKeys = pressedKeys;
                candidateKeys = 0;
            } else {
                frameCount = 0;
                repeatKeys = 0;
                candidateKeys = pressedKeys;
            }
        } else if (repeatKeys != 0) {
            repeatKeys = 0;
        }
    }

    public static boolean isHeld(int gameKey) {
        return (lastState & gameKey) != 0;
    }

    public static boolean anyPressed() {
        return pressedKeys != 0;
    }

    public static boolean isRepeated(int gameKey) {
        return (repeatKeys & gameKey) != 0;
    }

    public static boolean isPressed(int gameKey) {
        if (gameKey == 0 && pressedKeys == 0) {
            return true;
        }
        return (pressedKeys & gameKey) != 0;
    }

    public static int keyToMask(int keyCode) {
        switch (keyCode) {
            case 50: case 1:
                return 1;
            case 35:
                return 2048;
            case 52: case 3:
                return 4;
            case 53: case 5:
                return 16384;
            case 54: case 4:
                return 8;
            case 42:
                return 1024;
            case 55:
                return 256;
            case 56: case 2:
                return 2;
            case 57:
                return 512;
            case 48:
                return 16;
            case 51:
                return 64;
            case 49:
                return 32;
            case 7:
                return 8192;
            case -1:
                return 32768;
            case 6:
                return 4096;
            default:
                return 0;
        }
    }
}
