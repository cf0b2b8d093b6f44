/*
 * Caches decoded images in an LRU list capped by total pixel count, and draws sprites, rectangles,
 * triangles and text through a Graphics held per instance, using either system fonts or bitmap
 * fonts cut from cached images. load fills every static table from one stream and must run before
 * any other static method. getImage is the single way into the cache: it looks up a copy by image
 * slot and palette frame, decodes on a miss via decodeImage, and evicts least recently used copies
 * while the pixel total is over budget. Text and region sprites work out their anchors by hand
 * with alignStart and alignCenter, then draw at top-left.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import vallevel.Framework;

// Image cache (LRU, budgeted by pixel count) and text drawing with system or bitmap fonts.
public class FontCache {
    /**
     * Lookup table for standard CRC-32, built on the first crc32 call.
     */
    private static long[] crcTable;

    /**
     * One chain head per image slot; its index-4 link starts a list of cached copies of that
     * image, one per palette frame. Each node is an Object[6]: 0 and 1 link the LRU list, 2 holds
     * the Image, 3 the frame as an Integer, and 4 and 5 link the per-slot chain.
     */
    private static Object[] imageSlots;
    /**
     * LRU end whose index-1 link is the most recently used node; lruPushHead inserts right after
     * it.
     */
    private static Object[] lruSentinel;
    /**
     * Other LRU end; its index-0 link is the least recently used node, which evictOldest takes.
     * The list is empty when that link points at lruSentinel.
     */
    private static Object[] lruHead;
    /**
     * Budget in pixels, width times height summed over cached images; load replaces this default.
     */
    private static int maxCachePixels = 5242880;
    /**
     * Running pixel total, raised in decodeImage and lowered by untrackPixels.
     */
    private static int cachePixels = 0;
    /**
     * Resource id per image slot, passed to ResourceManager.getResource.
     */
    private static int[] imageResIds;

    /**
     * System fonts take font indices 0 to fonts.length-1; higher indices select bitmap fonts.
     */
    private static Font[] fonts;
    private static short[] fontLeadings;
    private static short[] fontBaselines;
    private static int currentFont;
    /**
     * currentFont minus fonts.length; negative means a system font is active. With three system
     * fonts, setFont(4) gives 1.
     */
    private static int customFontIndex = -1;
    /**
     * Per glyph table, triples sorted by character: character code, linear offset in the font
     * image, advance width.
     */
    private static short[][] glyphTables;
    /**
     * Eight shorts per glyph table: 0 image index, 2 cell height, 3 spacing, 4 leading, 5 advance
     * of a missing glyph, 6 row factor, 7 baseline.
     */
    private static short[] glyphMetrics;
    /**
     * Two bytes per bitmap font: the glyph table and metrics index, then a row number that picks
     * the font's band in the image.
     */
    private static byte[] glyphIndex;

    /**
     * Nine shorts per region: image slot, source x, y, width, height, x and y offsets subtracted
     * from the draw position, then the width and height used for anchoring.
     */
    private static short[] imageRegions;

    /**
     * Sprite indices at or above this value point into imageRegions; lower ones name an image slot
     * directly.
     */
    private static int regionBase;

    /**
     * Maps a sprite index to an image slot, or to regionBase plus a region number.
     */
    private static short[] imageRegionIndices;

    private Graphics graphics;
    /**
     * drawFlags bit 1 fills shapes with fillColor and bit 2 outlines them with color; both may be
     * set.
     */
    public int color, fillColor, drawFlags;
    /**
     * Palette frame used for patched images and bitmap glyphs; -1 selects the stored image.
     */
    public int frame = -1;
    /**
     * Per slot, whether decoding rewrites the palette per frame; unpatched slots keep a single
     * copy under frame -1.
     */
    private static boolean[] patched;
    private static boolean initialized = true;

    public static void preload(int idx) {
        preloadAt(idx, -1);
    }

    public static void preloadAt(int idx, int frame) {
        getImage(getImageSlot(idx), idx, frame);
    }

    /**
     * Frame -2 matches any frame in findSlot, so every cached copy of a patched image is dropped.
     */
    public static void release(int idx) { releaseAt(idx, -2);
    }

    public static void releaseAt(int idx, int frame) {
        if (idx < 0) return;
        int slot = getImageSlot(idx);
        // An unpatched image has one copy, cached under frame -1 whatever frame was asked for.
        if (!patched[slot]) frame = -1;
        evict(slot, frame);
    }

    /**
     * Whole images are drawn with the caller's anchor. Regions are placed by hand: their offsets
     * are subtracted first, then the anchor shifts by the region's stored size, and drawRegion
     * runs with anchor 0. Example: x 100, offset 4, width 30, HCENTER gives 96 - 15 = 81.
     */
    public final void drawSprite(int imgIdx, int x, int y, int anchor) {
        int imgSlot = getImageSlot(imgIdx);
        int regionIdx = imageRegionIndices[imgIdx];
        Image gameImg = (Image)getImage(imgSlot, imgIdx, frame);
        int baseIdx = regionIdx - regionBase;
        
        if (baseIdx < 0) {
            graphics.drawImage(gameImg, x, y, anchor);
            return;
        }
        int ri = baseIdx * 9;
        int width = getRegionWidth(imgIdx);
        int height = getRegionHeight(imgIdx);
        
        graphics.drawRegion(gameImg, 
            imageRegions[ri+1], imageRegions[ri+2], 
            imageRegions[ri+3], imageRegions[ri+4],
            0, alignStart(x - imageRegions[ri+5], width, anchor),
            alignCenter(y - imageRegions[ri+6], height, anchor), 0);
    }

    /**
     * getCachedFrame loads the newest cached frame, or frame -1, so the peek below finds the
     * image. Regions return their stored width without reading the image.
     */
    public static int getRegionWidth(int imgIdx) {
        int frame = getCachedFrame(imgIdx);
        int regionIdx;
        
        if ((regionIdx = imageRegionIndices[imgIdx]) >= regionBase)
            return imageRegions[(regionIdx - regionBase)*9+7];
        return ((Image)peekImage(regionIdx, frame)).getWidth();
    }

    /**
     * Height counterpart of getRegionWidth, reading region field 8.
     */
    public static int getRegionHeight(int imgIdx) {
        int frame = getCachedFrame(imgIdx);
        int regionIdx;
        
        if ((regionIdx = imageRegionIndices[imgIdx]) >= regionBase)
            return imageRegions[(regionIdx - regionBase)*9+8];
        return ((Image)peekImage(regionIdx, frame)).getHeight();
    }

    /**
     * The vertical position is resolved first by alignOffset; for system fonts the horizontal
     * anchor is applied unless LEFT (4) is set, and the text is drawn with anchor 0.
     */
    public final void drawString(String str, int x, int y, int anchor) {
        int drawY = alignOffset(y, anchor, currentFont);
        if (customFontIndex < 0) {
            graphics.setColor(color);
            graphics.drawString(str, 
                (anchor&4) != 4 ? alignStart(x, stringWidth(currentFont, str), anchor) : x,
                drawY, 0);
        } else drawStringInternal(str, 0, str.length(), x, drawY, anchor);
    }

    /**
     * A TOP (16) bit skips vertical alignment. The bitmap path measures the run as glyph widths
     * plus spacing, minus one trailing spacing: three 5-pixel glyphs with spacing 1 give 17, so
     * RIGHT at x 100 starts at 83.
     */
    public final void drawChars(char[] chars, int start, int len, int x, int y, int anchor) {
        if ((anchor & 16) != 16) y = alignOffset(y, anchor, currentFont);
        if (customFontIndex < 0) {
            graphics.setColor(color);
            graphics.drawChars(chars, start, len,
                (anchor&4) != 4 ? alignStart(x, measureChars(currentFont, chars, start, len), anchor) : x,
                y, 0);
            return;
        }
        int total = 0, i = start, end = start + len;
        if ((anchor & 4) != 4) {
            int spacing = getGlyphSpacing(currentFont);
            while (i < end) total += glyphWidth(currentFont, chars[i++]) + spacing;
            x = alignStart(x, total - spacing, anchor);
            // Reused below as the pen offset, advanced by each drawGlyph return.
            total = 0;
        }
        for (i = start; i < end; i++) total += drawGlyph(chars[i], x + total, y);
    }

    public final void drawRect(int x, int y, int w, int h) {
        if ((drawFlags & 1) != 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, w, h);
        }
        if ((drawFlags & 2) != 0) {
            graphics.setColor(color);
            // One pixel smaller because MIDP drawRect covers w+1 by h+1 pixels, so the outline
            // matches the filled area.
            graphics.drawRect(x, y, w-1, h-1);
        }
    }

    public final void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if ((drawFlags & 1) != 0) {
            graphics.setColor(fillColor);
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        }
        if ((drawFlags & 2) != 0) {
            graphics.setColor(color);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.drawLine(x2, y2, x3, y3);
            graphics.drawLine(x1, y1, x3, y3);
        }
    }

    public final void setClip(int x, int y, int w, int h) { graphics.setClip(x, y, w, h); }
    public final int getClipX() { return graphics.getClipX(); }
    public final int getClipY() { return graphics.getClipY(); }
    public final int getClipWidth() { return graphics.getClipWidth(); }
    public final int getClipHeight() { return graphics.getClipHeight(); }

    /**
     * Bitmap fonts need no Graphics font, since drawGlyph copies image regions.
     */
    public final void setFont(int fontIdx) {
        currentFont = fontIdx;
        customFontIndex = fontIdx - fonts.length;
        if (customFontIndex < 0) graphics.setFont(fonts[fontIdx]);
    }

    private static int measureChars(int fontIdx, char[] chars, int start, int len) {
        if (fontIdx < fonts.length) return fonts[fontIdx].charsWidth(chars, start, len);
        int total = 0;
        int spacing = getGlyphSpacing(currentFont);
        // Spacing is added after every glyph and the last one removed; it is read from
        // currentFont.
        for (int i = start; i < start + len; i++) total += glyphWidth(fontIdx, chars[i]) + spacing;
        return total - spacing;
    }

    private static int glyphWidth(int fontIdx, char ch) {
        if (fontIdx < fonts.length) return fonts[fontIdx].charWidth(ch);

        // Two glyphIndex bytes per bitmap font, hence the shift; a glyph missing from the table
        // falls back to metrics field 5.
        int cgi = (fontIdx - fonts.length) << 1;
        short[] table  = glyphTables[glyphIndex[cgi]];
        int glyphIdx;
        short[] src; int off, fi;
        if ((glyphIdx = findGlyph(table, ch)) >= 0) {
            src = table; off = glyphIdx; fi = 2;
        } else {
            src = glyphMetrics; off = glyphIndex[cgi] << 3; fi = 5;
        }
        return src[off + fi];
    }

    private static int measureSubstring(int fontIdx, String str, int start, int len) {
        if (fontIdx < fonts.length) return fonts[fontIdx].substringWidth(str, start, len);
        int total = 0;
        int spacing = getGlyphSpacing(fontIdx);
        for (int i = start; i < start + len; i++)
            total += glyphWidth(fontIdx, str.charAt(i)) + spacing;
        return total - spacing;
    }

    public static final int stringWidth(int fontIdx, String str) {
        return measureSubstring(fontIdx, str, 0, str.length());
    }

    /**
     * Returns the exclusive end index of the line starting at start. A string that fits returns
     * its length, a CR or LF stops at it, and overflow breaks at the whitespace after the last
     * word, or before the overflowing character if none. Examples: "abcd" overflowing at c returns
     * 2; "ab cd" overflowing at c returns 2, the space; "ab  " fitting returns 2, dropping
     * trailing spaces.
     */
    public static final int findLineBreak(String src, int start, int fontIdx, int maxWidth) {
        boolean seenSpace = false, canBreak = false, lastCharSpace = false;
        int len = src.length();
        int pos = start, breakAt = start, lastNonSpace = start, lineWidth = 0;
        // When true, every character also enters the whitespace branch, so a line may break
        // between any two characters.
        boolean extended = ResourceManager.isSupported();

        while (pos != len) {
            char ch = src.charAt(pos);
            if (ch == '\r' || ch == '\n') {
                if (!seenSpace) breakAt = pos;
                return breakAt;
            }
            int spacing = 0;
            // Spacing counts only for bitmap fonts, matching measureSubstring.
            if (fontIdx - fonts.length >= 0) spacing = getGlyphSpacing(fontIdx);
            lineWidth += glyphWidth(fontIdx, ch) + spacing;

            // Codes 32 and below count as whitespace.
            if ((ch & 0xFFFF) <= 32 || extended) {
                if (canBreak) lastCharSpace = true;
                if (!seenSpace || !lastCharSpace) breakAt = pos;
                seenSpace = true;
            }
            if ((ch & 0xFFFF) > 32) {
                if (seenSpace) lastNonSpace = pos;
                if (!lastCharSpace) breakAt = pos;
                if (lineWidth > maxWidth) {
                    if (lastCharSpace) pos = lastNonSpace;
                    break;
                }
                seenSpace = false;
                canBreak = true;
            }
            pos++;
        }
        // Reaching the end with no pending whitespace takes the full length; pending whitespace
        // keeps breakAt at its first space.
        if (pos == len && !seenSpace) breakAt = pos;
        return breakAt;
    }

    /**
     * System fonts add the stored leading to Font.getHeight(); bitmap fonts add leading, field 4,
     * to the cell height, field 2.
     */
    public static int getLineHeight(int fontIdx) {
        if (fontIdx < fonts.length)
            return fontLeadings[fontIdx] + fonts[fontIdx].getHeight();
        int off = glyphIndex[(fontIdx - fonts.length) << 1] << 3;
        return glyphMetrics[off+2] + glyphMetrics[off+4];
    }

    public static final int getLeading(int fontIdx) {
        if (fontIdx < fonts.length) return fontLeadings[fontIdx];
        return glyphMetrics[glyphIndex[(fontIdx - fonts.length) << 1] << 3 | 4];
    }

    /**
     * Region sprites resolve to the slot in their first field; others already are a slot.
     */
    private static int getImageSlot(int imgIdx) {
        int idx;
        if ((idx = imageRegionIndices[imgIdx]) >= regionBase)
            return imageRegions[(idx - regionBase) * 9 + 0];
        return idx;
    }

    private static int getGlyphSpacing(int idx) {
        idx -= fonts.length;
        // System fonts have no extra spacing.
        if (idx < 0) return 0;
        return glyphMetrics[glyphIndex[idx << 1] << 3 | 3];
    }

    /**
     * Resets drawing state for a new Graphics: black colors, outline only, frame -1.
     */
    public final void setGraphics(Graphics g) {
        graphics = g;
        color = fillColor = 0;
        drawFlags = 2;
        frame = -1;
    }

    /**
     * Reads, in order: pixel budget; sprite index table; per image slot a resource id and patched
     * flag; region records; per system font face, style, size, leading and baseline; per bitmap
     * font eight metrics and its glyph table; the glyphIndex bytes. The stream must match this
     * order exactly.
     */
    public static void load(DataInputStream dis) throws IOException {
        maxCachePixels = dis.readInt();

        imageRegionIndices = new short[dis.readUnsignedShort()];
        for (int i = 0; i < imageRegionIndices.length; i++)
            imageRegionIndices[i] = dis.readShort();

        imageSlots = new Object[dis.readUnsignedShort()];
        imageResIds = new int[imageSlots.length];
        patched = new boolean[imageSlots.length];
        for (int i = 0; i < imageSlots.length; i++) {
            imageSlots[i] = new Object[6];
            imageResIds[i] = dis.readUnsignedShort();
            patched[i] = dis.readBoolean();
        }
        // Region numbers in imageRegionIndices start right after the last slot index.
        regionBase = imageSlots.length;

        imageRegions = new short[dis.readUnsignedShort() * 9];
        for (int i = 0; i < imageRegions.length; i++)
            imageRegions[i] = dis.readShort();

        // Fresh empty LRU list: the two ends link straight to each other.
        lruSentinel = new Object[6];
        lruHead = new Object[6];
        lruHead[0] = lruSentinel;
        lruSentinel[1] = lruHead;

        fonts = new Font[dis.readUnsignedShort()];
        fontLeadings = new short[fonts.length];
        fontBaselines = new short[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.getFont(dis.readByte(), dis.readByte(), dis.readByte());
            fontLeadings[i] = dis.readShort();
            fontBaselines[i] = dis.readShort();
        }

        glyphTables = new short[dis.readUnsignedShort()][];
        glyphMetrics = new short[glyphTables.length << 3];
        for (int i = 0; i < glyphTables.length; i++) {
            // eight metric values per bitmap font
            for (int j = 0; j < 8; j++) glyphMetrics[i*8+j] = dis.readShort();

            glyphTables[i] = new short[dis.readUnsignedShort()];
            for (int j = 0; j < glyphTables[i].length; j++)
                glyphTables[i][j] = dis.readShort();
        }

        glyphIndex = new byte[dis.readUnsignedShort()];
        dis.readFully(glyphIndex);
    }

    /**
     * Removes a matching copy from its slot chain and the LRU list and subtracts its pixels; with
     * frame -2 it repeats until no copy is left, otherwise only one goes.
     */
    private static final void evict(int imgSlot, int frame) {
        Object[] slot;
        while ((slot = findSlot(imgSlot, frame)) != null) {
            unlinkSlot(slot); lruRemove(slot); untrackPixels(slot);
            if (slot != null && frame == -2) continue;
            break;
        }
    }

    /**
     * A hit moves the copy to the LRU front. A miss decodes, links the new copy right after the
     * slot's chain head, so a -2 lookup finds the newest frame first, and pushes it to the LRU
     * front.
     */
    private static Object getImage(int imgSlot, int resIdx, int frame) {
        Object img = null;
        if (!patched[imgSlot]) frame = -1;
        Object[] slot = findSlot(imgSlot, frame);

        if (slot == null || slot[2] == null) {
            try { img = decodeImage(imgSlot, resIdx, frame, true);}
            catch (OutOfMemoryError oom) {
                // On out-of-memory, evicts the oldest copy and retries until decoding succeeds.
                // When nothing is left to evict, one final attempt is still made, and if that
                // fails too the error goes to the caller.
                boolean done;
                do {
                    done = (slot = evictOldest()) == null;
                    if (!done) untrackPixels(slot);
                    try {
                        img = decodeImage(imgSlot, resIdx, frame, true);
                    }
                    catch (Throwable ignored) {}
                } while (!done && img == null);
                if (img == null) throw oom;
            } catch (Throwable cause) { throw new RuntimeException(cause.toString()); }

            if (img != null) {
                slot = new Object[6];
                slot[2] = img; slot[3] = new Integer(frame);
                lruInsertAfter((Object[])imageSlots[imgSlot], slot);
                lruPushHead(slot);

                Object[] oldest;
                // Eviction starts at the least recent end; if one image alone exceeds the budget
                // its own node goes too, yet the decoded image is still returned.
                while (cachePixels > maxCachePixels) {
                    if ((oldest = evictOldest()) != null) untrackPixels(oldest);
                    else break;
                }
            }
        } else {
            lruRemove(slot);
            lruPushHead(slot);
        }
        return slot[2];
    }

    /**
     * Standard reflected CRC-32 with polynomial 0xEDB88320 and all-ones initial and final XOR; the
     * long keeps the 32-bit value unsigned.
     */
    private static long crc32(byte[] data, int off, int len) {
        if (crcTable == null) {
            crcTable = new long[256];
            for (int i = 0; i < 256; i++) {
                long c = i;
                for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (0xEDB88320L ^ (c >> 1)) : c >> 1;
                crcTable[i] = c;
            }
        }
        long result = 0xFFFFFFFFL;
        for (int i = off; i < off + len; i++)
            result = crcTable[(int)(result ^ data[i]) & 0xFF] ^ (result >> 8);
        return result ^ 0xFFFFFFFFL;
    }

    /**
     * Returns the index just past the four signature bytes, where the chunk data begins, or 0 when
     * they are not found.
     */
    private static int findPaletteChunk(byte[] png) {
        byte[] sig = { 80,76,84,69 };
        int matched, pos, len;
        matched = pos = 0;
        len = png.length;
        while (pos < len) {
            matched = png[pos++] == sig[matched] ? matched + 1 : 0;
            if (matched >= 4) break;
        }
        return pos < len ? pos : 0;
    }

    /**
     * Looks up without decoding or changing LRU order; null when no copy is cached.
     */
    private static final Object peekImage(int resIdx, int frame) {
        if (!patched[resIdx]) frame = -1;
        Object[] slot = findSlot(resIdx, frame);
        return slot != null ? slot[2] : null;
    }

    // Loads an image; for palette-patched images the PLTE chunk is rewritten for the frame and its CRC updated.
    private static Object decodeImage(int imgSlot, int resIdx, int frame, boolean cache) throws Throwable {
        byte[] imgData = ResourceManager.getResource(imageResIds[imgSlot]);
        if (patched[imgSlot]) {
            if (!initialized) release(resIdx);

            // Frame -1 or resIdx -1 decode the stored bytes unchanged.
            if (resIdx != -1 && frame != -1) {
                int palOff = findPaletteChunk(imgData);
                int palLen = 0;
                // The chunk length is the big-endian word before the chunk type; only its low two
                // bytes are read, so 00 00 00 30 gives 48.
                palLen += imgData[palOff-5]&255;
                palLen += (imgData[palOff-6]&255)<<8;

                // hand the palette data to the framework for rewriting
                Framework.logic.readResource(imgData, palOff, palLen, resIdx, frame);

                // rewrite the PLTE chunk's CRC
                int palEnd = palOff + palLen;
                // The CRC covers chunk type and data, not the length, and goes big-endian into the
                // four bytes after the data.
                int crc = (int)(crc32(imgData, palOff-4, palLen+4) & 0xFFFFFFFF);
                imgData[palEnd++] = (byte) ((crc >> 24) & 0xFF);
                imgData[palEnd++] = (byte) ((crc >> 16) & 0xFF);
                imgData[palEnd++] = (byte) ((crc >> 8 ) & 0xFF);
                imgData[palEnd++] = (byte) (crc &  0xFF);
            }
        }

        Image decoded = null;
        // Pixels are counted only when cache is true; getImage always passes true.
        if ((decoded = Image.createImage(imgData, 0, imgData.length)) != null
            && cache) cachePixels += decoded.getWidth() * decoded.getHeight();
        return decoded;
    }

    /**
     * Binary search over triples; lo + hi >> 1 parses as (lo + hi) >> 1. Returns the triple's
     * start index or -1. An empty table gives hi -1 and entry -3, failing the bounds check, so -1.
     */
    private static int findGlyph(short[] glyphTable, char glyph) {
        int lo = 0, hi = glyphTable.length / 3 - 1, idx, entry;
        while (true) {
            idx = lo + hi >> 1;
            entry = idx * 3;
            if (lo >= hi || glyphTable[entry] == glyph) break;
            if (glyphTable[entry] > glyph) hi = idx - 1;
            else lo = idx + 1;
        }
        return entry >= 0 && entry < glyphTable.length && glyphTable[entry] == glyph ? entry : -1;
    }

    /**
     * Copies one glyph cell from the font image and returns its advance. The stored offset runs
     * linearly across the image width: at width 128, offset 300 is row 2, column 44. Source y adds
     * the font's band, row number times cell height times the row factor. Missing glyphs draw
     * nothing but still advance.
     */
    private int drawGlyph(char ch, int x, int y) {
        int cgi = customFontIndex << 1;
        int imgIdx = glyphMetrics[glyphIndex[cgi] << 3 | 0];
        Image img = (Image)getImage(getImageSlot(imgIdx), imgIdx, frame);
        int lineHeightImg = glyphMetrics[glyphIndex[cgi] << 3 | 2];
        short[] glyphTable = glyphTables[glyphIndex[cgi]];
        int row = glyphIndex[cgi+1] * lineHeightImg * glyphMetrics[glyphIndex[cgi] << 3 | 6];
        int spacing = getGlyphSpacing(currentFont);

        int imgW = img.getWidth();
        int idx;
        if (-1 != (idx = findGlyph(glyphTable, ch))) {
            int width = glyphTable[idx+2];
            int region = glyphTable[idx+1];
            int srcY = region / imgW;
            int srcX = srcY == 0 ? region : region % imgW;
            graphics.drawRegion(img, srcX, row + srcY * lineHeightImg,
                width, lineHeightImg, 0, x, y, 0);
            return width + spacing;
        }
        return glyphMetrics[glyphIndex[cgi] << 3 | 5] + spacing;
    }

    /**
     * Bitmap-font path of drawString; y arrives already aligned.
     */
    private void drawStringInternal(String str, int start, int len, int x, int y, int anchor) {
        int dx = 0;
        if ((anchor & 4) != 4) x = alignStart(x, measureSubstring(currentFont, str, start, len), anchor);
        for (int i = start; i < start + len; i++) dx += drawGlyph(str.charAt(i), x + dx, y);
    }

    /**
     * Horizontal anchor: RIGHT (8) moves left by the full size, HCENTER (1) by half, anything else
     * keeps the position. At 100 with size 30, HCENTER gives 85.
     */
    private static int alignStart(int pos, int size, int anchor) {
        if ((anchor & 8) == 8) return pos - size;
        if ((anchor & 1) == 1) return pos - size / 2;
        return pos;
    }

    /**
     * Vertical anchor: BOTTOM (32) moves up by the full size, VCENTER (2) or BASELINE (64) by
     * half, TOP leaves it.
     */
    private static final int alignCenter(int pos, int size, int anchor) {
        if ((anchor & 32) == 32) return pos - size;
        if ((anchor & 2) == 2 || (anchor & 64) == 64) return pos - size / 2;
        return pos;
    }

    private static final int alignOffset(int offset, int anchor, int fontIdx) {
        // BASELINE subtracts the font's baseline offset (fontBaselines or metrics [7]); other
        // anchors align by line height.
        return (anchor & 64) == 64
            ? offset - fontBaseline(fontIdx)
            : alignCenter(offset, getLineHeight(fontIdx), anchor);
    }

    /**
     * Baseline offset: stored per system font, metrics field 7 for bitmap fonts.
     */
    public static int fontBaseline(int fontIdx) {
        return fontIdx < fonts.length ? fontBaselines[fontIdx] : glyphMetrics[glyphIndex[(fontIdx - fonts.length) << 1] << 3 | 7];
    }

    /**
     * Inserts the node right after lruSentinel, the most-recent end.
     */
    private static final void lruPushHead(Object[] node) {
        if (node == null) return;
        Object[] sentinel;
        Object[] first = (Object[])(sentinel = lruSentinel)[1];
        node[1] = first; first[0] = node;
        sentinel[1] = node; node[0] = sentinel;
    }

    /**
     * Unlinks from the LRU list only; slot chain and pixel count are left alone.
     */
    private static final void lruRemove(Object[] node) {
        if (node == null) return;
        Object[] prev = (Object[])node[0];
        Object[] next = (Object[])node[1];
        prev[1] = next; next[0] = prev;
    }

    /**
     * Inserts the node right after the chain head; index 4 links to next, 5 to previous.
     */
    private static final void lruInsertAfter(Object[] head, Object[] node) {
        if (node == null) return;
        Object[] next = (Object[])head[4];
        node[4] = next;
        if (next != null) next[5] = node;
        head[4] = node; node[5] = head;
    }

    /**
     * Removes the node from its slot chain; the previous link is at least the chain head, so it is
     * set for linked nodes.
     */
    private static final void unlinkSlot(Object[] slot) {
        if (slot == null) return;
        Object[] prev;
        Object[] next = (Object[])slot[4];
        prev = (Object[])slot[5];
        if (next != null) next[5] = prev;
        prev[4] = next;
    }

    /**
     * Takes the least recently used node out of both lists without touching cachePixels; callers
     * subtract its pixels.
     */
    private static final Object[] evictOldest() {
        Object head; Object[] ref;
        // an empty list links back to the front sentinel
        if ((head = lruHead[0]) == null || head == lruSentinel) return null;
        lruRemove(ref = (Object[])head);
        unlinkSlot(ref);
        return ref;
    }

    /**
     * Walks the slot chain from its head, which carries no frame and is skipped; -2 matches the
     * first copy, the newest.
     */
    private static final Object[] findSlot(int imgSlot, int frame) {
        Object[] sentinel = (Object[])imageSlots[imgSlot];
        Object[] head; Object f;
        if (sentinel[4] != null) {
            head = sentinel;
            while (head != null) {
                if ((f = head[3]) != null && (((Integer)f).intValue() == frame
                    || frame == -2)) return head;
                head = (Object[])head[4];
            }
        }
        return null;
    }

    private static final void untrackPixels(Object[] slot) {
        Image img = (Image)slot[2];
        cachePixels -= img.getWidth() * img.getHeight();
    }

    /**
     * Picks the frame of the newest cached copy, or -1, and loads it via preloadAt so callers can
     * peek it.
     */
    private static final int getCachedFrame(int imgIdx) {
        int frame = -1;
        Object[] entry;
        if ((entry = findSlot(getImageSlot(imgIdx), -2)) != null)
            frame = ((Integer)entry[3]).intValue();
        preloadAt(imgIdx, frame);
        return frame;
    }
}
