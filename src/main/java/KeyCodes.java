/**
 * The device's key codes that the canvas constructor puts into its key tables: the soft keys
 * (-6 left, -7 right, as keyToButton maps them to slots 14 and 13), the clear key, and the
 * direction and fire keys as keyToButton expects them (-1 up, -2 down, -3 left, -4 right, -5 fire).
 */
final class KeyCodes
{
    // The left soft key is -6 and the right one -7, not the other way round
    static final boolean softKeysReversed = false;
    static final int leftSoftKey = -6;
    static final int rightSoftKey = -7;
    static final int clearKey = -8;
    static final int fireKey = -5;
    static final int upKey = -1;
    static final int downKey = -2;
    static final int leftKey = -3;
    static final int rightKey = -4;
}
