/*
 * Loads the packed index /resources.dat once at start-up and then serves resource bytes by numeric
 * id. init reads, in this order, a short header, the file-name table, the FontCache, SoundManager
 * and StringTable sections, and a table of locale keys, and then picks the current locale.
 * getResource first tries locale-specific file names, then the plain name, and then a record store
 * named after the id, and returns the bytes from the first source found. saveRecord writes to
 * those same record stores.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ResourceManager {
    
    private static MIDlet theMIDlet;
    private static int currentLocale;
    /**
     * File names indexed by resource id; the same id starts the name of that resource's record
     * store.
     */
    private static String[] fileNames;
    /**
     * Locale keys and their texts share indices, and currentLocale indexes both.
     */
    private static String[] localeKeys;
    private static String[] localeTexts;
    
    public static void init(final MIDlet theMIDlet) {
        ResourceManager.theMIDlet = theMIDlet;

        InputStream is = openResource("/resources.dat");
        DataInputStream dis = new DataInputStream(is);

        // Any read failure is swallowed, and tables not yet reached stay null.
        try {
            try {
                dis.readUnsignedByte();
                dis.readUnsignedByte();
                dis.readUnsignedByte();

                fileNames = new String[dis.readUnsignedShort()];

                for (int i = 0; i < fileNames.length; i++) {
                    fileNames[i] = readString(dis);
                }
                
                // Each section reader consumes its own part of the stream, so this order must
                // match the file layout.
                FontCache.load(dis);
                SoundManager.load(dis);
                StringTable.load(dis);

                dis.readUnsignedShort();

                /* locale codes and their associated text */
                localeKeys = new String[dis.readUnsignedByte()];
                localeTexts = new String[localeKeys.length];

                for (int i = 0; i < localeKeys.length; i++) {
                    localeKeys[i] = readString(dis);
                    localeTexts[i] = dis.readUTF();
                }


            } finally {
                closeQuietly(dis);
            }
        } catch (Exception ex) {
        }

        // detectLocale returns an entry of localeKeys, so this lookup succeeds whenever the table
        // has at least one key.
        selectLocale(detectLocale());
    }

    /**
     * Reads a one-byte length followed by that many bytes, decoded with the platform's default
     * charset, so the result holds at most 255 bytes.
     */
    private static String readString(DataInputStream dis) throws IOException {
        final byte[] data = new byte[dis.readUnsignedByte()];

        dis.readFully(data);

        return new String(data);
    }
    
    /**
     * Uses the first of the Locale property, the Force-Locale property and microedition.locale
     * that is set, for example "en-US". If no key matches exactly, the part before the first
     * hyphen ("en") is tried. If that also fails, the first key in the table is used.
     */
    private static String detectLocale() {
        String l = null;

        try {
            if ((l = theMIDlet.getAppProperty("Locale")) == null) {
                l = theMIDlet.getAppProperty("Force-Locale");
            }

            if (l == null) {
                l = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
        }

        if (l == null) {
            l = "no locale";
        }

        int locale;

        if ((locale = findLocaleIndex(l)) < 0) {
            final int idx = l.indexOf('-');

            if (idx >= 0) {
                l = l.substring(0, idx);

                locale = findLocaleIndex(l);
            }
        }


        if (locale < 0) {
            locale = 0;
        }

        l = getLocaleSuffix(locale);


        return l;
    }
    
    private static String getLocaleSuffix(final int index) {
        return localeKeys[index];
    }
    
    private static int findLocaleIndex(final String desiredLang) {
        for (int locale = 0; locale < localeKeys.length; ++locale) {
            if (getLocaleSuffix(locale).equals(desiredLang)) {
                return locale;
            }
        }

        return -1;
    }

    private static String currentLocaleName() {
        return getLocaleSuffix(currentLocale);
    }

    /**
     * For an unknown key it returns false and keeps the previous locale.
     */
    private static boolean selectLocale(final String desiredLang) {
        final int locale = findLocaleIndex(desiredLang);

        if (locale >= 0) {
            currentLocale = locale;
        } else {
            return false;
        }

        return true;
    }

    public static boolean isSupported() {
        return false;
    }

    /**
     * The absolute name is resolved through the String class, which places it at the jar root; a
     * missing resource gives null.
     */
    private static InputStream openResource(final String name) {
        return name.getClass().getResourceAsStream(name);
    }

    /**
     * A failure on close is ignored, and so is a null stream, which throws inside the try.
     */
    public static final void closeQuietly(final InputStream is) {
        try {
            is.close();
        } catch (Exception e) {
        }
    }
    
    /**
     * Record store names are the id followed by the locale key: 3 and "en" give "3en", and 3 with
     * null gives "3".
     */
    private static String buildResourceName(final int index, final String locale) {
        return new StringBuffer().append("").append(index).append((locale == null) ? "" : locale).toString();
    }

    /**
     * Opens only stores that already exist; a missing store gives null, so the caller moves on to
     * the next source.
     */
    private static RecordStore openRecordStore(final String name) {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
        }

        return recordStore;
    }

    /**
     * Reads record 1 only and closes the store; any failure gives null.
     */
    private static byte[] readRecord(final RecordStore recordStore) {
        byte[] data = null;

        try {
            data = recordStore.getRecord(1);

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Reads in 1000-byte chunks and copies them into a larger array after each chunk. With an
     * empty stream the first read returns -1, so the array size is negative, the exception is
     * caught and the result is null.
     */
    private static byte[] readStream(final InputStream is) {
        DataInputStream dis = null;
        byte[] data;

        try {
            dis = new DataInputStream(is);
            final byte[] buf = new byte[1000];
            data = new byte[dis.read(buf)];

            System.arraycopy(buf, 0, data, 0, data.length);

            int len;

            while ((len = dis.read(buf)) != -1) {
                final byte[] totalData = new byte[data.length + len];

                System.arraycopy(data, 0, totalData, 0, data.length);

                System.arraycopy(buf, 0, totalData, data.length, len);

                data = totalData;
            }
        } catch (Exception e) {
            data = null;
        } finally {
            closeQuietly(dis);
        }

        return data;
    }

    /**
     * Inserts the locale as a directory before the file name: "/data/a.bin" with "en" gives
     * "/data/en/a.bin", and "a.bin" gives "en/a.bin".
     */
    private static String localizePath(final String resName, String locale) {
        locale = (locale == null) ? currentLocaleName() : locale;

        final int idx = resName.lastIndexOf('/');

        return (idx != -1) ? (new StringBuffer().append(resName.substring(0, idx + 1)).append(locale).append(resName.substring(idx)).toString())
                : (new StringBuffer().append(locale).append("/").append(resName).toString());
    }

    /**
     * Inserts an underscore and the locale before the last dot: "/data/a.bin" gives
     * "/data/a_en.bin", and "a" gives "a_en".
     */
    private static String localizeName(final String resName, String locale) {
        locale = (locale == null) ? currentLocaleName() : locale;

        final int idx = resName.lastIndexOf('.');

        return (idx != -1) ? (new StringBuffer().append(resName.substring(0, idx)).append("_").append(locale).append(resName.substring(idx)).toString())
                : (new StringBuffer().append(resName).append("_").append(locale).toString());
    }

    /**
     * Tries the suffixed name, then the locale directory, then the locale's record store, and
     * returns an InputStream, a RecordStore or null.
     */
    private static Object findResource(final int kind, final String locale) {
        final String fileName = fileNames[kind];

        Object ris = openResource(localizeName(fileName, locale));
        if (ris == null) {
            ris = openResource(localizePath(fileName, locale));

            if (ris == null) {
                ris = openRecordStore(buildResourceName(kind, (locale == null) ? currentLocaleName() : locale));
            }
        }

        return ris;
    }

    private static Object loadDefaultResource(final int kind) {
        final String fileName = fileNames[kind];
        Object ris = openResource(fileName);

        if (ris == null) {
            ris = openRecordStore(buildResourceName(kind, null));
        }

        return ris;
    }

    /**
     * The plain-name fallback applies only when no locale was asked for; an explicit locale with
     * no match returns null.
     */
    private static Object loadResource(final int kind, final String locale) {
        Object ris = null;

        if ((ris = findResource(kind, locale)) == null) {
            if (locale == null) {
                ris = loadDefaultResource(kind);
            }
        }

        return ris;
    }

    public static byte[] getResource(final int kind) {
        byte[] data = null;

        final Object ris = loadResource(kind, null);

        if (ris != null) {
            if (ris instanceof InputStream) {
                data = readStream((InputStream) ris);
            } else if (ris instanceof RecordStore) {
                data = readRecord((RecordStore) ris);
            }
        }

        return data;
    }

    /**
     * Overwrites record 1 when the store already has records and adds one otherwise, so each store
     * keeps a single payload. Any failure, null data included, returns false.
     */
    public static boolean saveRecord(final int kind, final byte[] data, final String locale) {
        final String recordName = buildResourceName(kind, locale);
        RecordStore recordStore = null;
        boolean result = true;

        try {
            recordStore = RecordStore.openRecordStore(recordName, true);

            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }

            recordStore.closeRecordStore();
        } catch (Throwable e) {
            result = false;
            // A failed write still closes the store it opened.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Throwable ignored) {
            }
        }

        return result;
    }
}
