/*
 * Holds mutable static settings that any code can read and reassign: key codes for the digit keys,
 * codes for soft, fire and direction keys, and boolean and integer option flags.
 */
package unnamed;

public class KeyCodes {
    /**
     * Digit keys start as the character codes of their digits, so key1 is 49.
     */
    public static int key1 = '1';
    public static int keyNum2 = '2';
    public static int key3 = '3';
    public static int keyNum4 = '4';
    public static int keyNum5 = '5';
    public static int keyNum6 = '6';
    public static int key7 = '7';
    public static int keyNum8 = '8';
    public static int key9 = '9';
    public static int key0 = '0';

    /**
     * Soft, fire and direction keys use small codes that never collide with the digit codes, which
     * start at 48.
     */
    public static int keySoftRight = 22;
    public static int keySoftLeft = 21;
    public static int keyFire = 20;

    public static int keyLeft = 2;
    public static int keyRight = 5;
    public static int keyUp = 1;
    public static int keyDown = 6;

    public static boolean showBackdrop = false;
    public static boolean detailedShore = false;
    public static boolean soundAvailable = true;
    public static boolean particlesEnabled = true;
    public static boolean compactHud = false;
    public static boolean flyersEnabled = true;
    public static boolean rocketsEnabled = true;
    public static boolean cameraAboveWater = false;
    public static boolean safeEdgeInAir = false;
    public static boolean sprayEnabled = true;
    public static boolean upperCaseText = false;
    public static boolean defaultSoftkeys = true;
    public static boolean leftSoftKeyFirst = true;
    public static boolean optionE = false;
    public static boolean extraSlotEnabled = true;

    public static int labelIndent = 0;
    public static int arrowSize = 10;
    public static int textBaseline = 2;

    public static boolean optionJ = false;
}
