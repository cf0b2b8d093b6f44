package unnamed;

/**
 * All fields are public and non-final, so these values are only defaults that other code may
 * overwrite.
 */
public class KeyCodes {
    /**
     * Digit keys default to the character codes '0' to '9', which equal the MIDP Canvas KEY_NUM0
     * to KEY_NUM9 codes 48 to 57.
     */
    public static int key1 = '1';
    public static int key2 = '2';
    public static int key3 = '3';
    public static int key4 = '4';
    public static int key5 = '5';
    public static int key6 = '6';
    public static int key7 = '7';
    public static int key8 = '8';
    public static int key9 = '9';
    public static int key0 = '0';

    public static int keyCode22 = 22;
    public static int keyCode21 = 21;
    public static int keyCode20 = 20;

    public static int counterN = 2;
    public static int counterO = 5;
    public static int counterP = 1;
    public static int counterQ = 6;

    public static boolean optionR = false;
    public static boolean optionS = false;
    public static boolean optionT = true;
    public static boolean optionU = true;
    public static boolean optionV = false;
    public static boolean optionW = true;
    public static boolean optionX = true;
    public static boolean optionY = false;
    public static boolean optionZ = false;
    public static boolean optionA = true;
    public static boolean optionB = false;
    public static boolean optionC = true;
    public static boolean optionD = true;
    public static boolean optionE = false;
    public static boolean optionF = true;

    public static int levelG = 0;
    public static int levelH = 10;
    public static int levelI = 2;

    public static boolean optionJ = false;
}
