/*
 * Serves localized strings by global id from tables stored as resources. load reads the first
 * table's resource id, the number of tables and each table's string count. getString finds the
 * table that holds an id and loads that table on demand. Table 0 stays cached once loaded, while
 * all other tables share a single slot that is reloaded whenever a different table is asked for.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class StringTable{

    private static int baseOffset;
    private static String[] defaultStrings, strings;
    private static int[] lengths;
    private static int currentIndex;

    /**
     * With counts {10, 20}, id 15 passes table 0 and becomes entry 5 of table 1.
     */
    public static final String getString(int stringID) {
        int text = 0;

        while (stringID >= lengths[text]) {
            stringID -= lengths[text++];
        }

        if (text == 0) {
            if (null == defaultStrings) {
                defaultStrings = loadTable(0);
            }

            return defaultStrings[stringID];

        } else {
            if (currentIndex != text) {
                strings = loadTable(text);
                currentIndex = text;
            }

            return strings[stringID];
        }
    }

    private static void reset() {
        defaultStrings = strings = null;

        currentIndex = -1;
    }

    /**
     * A table is one UTF string of all texts joined together, followed by a second string whose
     * chars give each text's length; "HiYo" with lengths 2, 2 gives "Hi" and "Yo".
     */
    private static String[] loadTable(int text) {
        final byte[] resource = ResourceManager.getResource(baseOffset + text);
        final ByteArrayInputStream bis = new ByteArrayInputStream(resource);
        final DataInputStream dis = new DataInputStream(bis);

        try {
            try {
                final String chars = dis.readUTF();
                final String strLengths = dis.readUTF();
                final String[] stringsTrans = new String[strLengths.length()];

                for (int i = 0, offset = 0; i < stringsTrans.length; ++i) {
                    stringsTrans[i] = chars.substring(offset, offset + (strLengths.charAt(i) & 0xFFFF));
                    offset += (strLengths.charAt(i) & 0xFFFF);
                    if (stringsTrans[i].equals("You current score : ")) {
                        stringsTrans[i] = "Your current score : ";
                    }
                }

                return stringsTrans;

            } finally {
                ResourceManager.closeQuietly(dis);
            }

        } catch (IOException e) {
            // Read errors are wrapped as unchecked, so getString declares no exception.
            throw new RuntimeException("error loading strings" + e.toString());
        }
    }

    /**
     * Returns the index of the first char above space at or after offset. A CR or LF ends the scan
     * just past the line break instead, where CRLF or LFCR counts as one break and two equal chars
     * count as two. For example, "  \r\nX" from 0 gives 4.
     */
    public static final int skipWhitespace(String str, int offset) {
        final int len = str.length();

        for (int i = offset; i < len; ++i) {
            final char c = str.charAt(i);

            if (c == '\r' || c == '\n') {
                ++i;
                if (i <= len - 1) {
                    char c2 = str.charAt(i);
                    if ((c2 == '\r' || c2 == '\n') && (c2 != c)) {
                        i++;
                    }
                }
                return i;
            }

            if ((c & 0xFFFF) > ' ') {
                return i;
            }
        }

        // Returned when only blanks remain, which gives the length, or when offset is already past
        // the end, which gives offset.
        return Math.max(offset, len);
    }

    public static void load(DataInputStream dis) throws IOException {
        baseOffset = dis.readUnsignedShort();

        lengths = new int[dis.readUnsignedByte()];

        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = dis.readUnsignedShort();
        }

        reset();
    }
}
