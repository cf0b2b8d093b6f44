/*
 * Represents and draws one menu row, whose kind chooses among centred labels, soft-key bars, name
 * entry, rows of colour swatches, a board option, shop rows, on/off toggles and score lines. draw
 * switches on kind and reads GameState, GameController and KeyCodes on every call, so a row shows
 * the values current at draw time. getWidth and getHeight size the row from the same kind and
 * return 0 until GameController.graphics exists. Text-entry state (editing, textBuffer,
 * cursorChar, tapCount, tapTimer) is static and shared by all rows, while progress is per row and,
 * grown through addProgress, drives the blink of the cursor and of the chosen swatch. All text
 * goes through drawText, which sets font and colour on the FontCache before each string.
 */
package unnamed;

/**
 * One menu row. kind selects how the row draws and how large it is. slot indexes shopItems for
 * kind 18 and picks the score line for kind 23.
 */
public class MenuItem {
    /**
     * Set once in the constructor; draw, getWidth and getHeight all switch on it, and a value with
     * no case draws nothing and has width and height 0.
     */
    public int kind;
    /**
     * For kind 18 it is the first index of a three-entry group in GameState.shopItems, so slot + 1
     * and slot + 2 must be in range too; kind 23 uses 0 to 3 and draws nothing for other values.
     */
    public int slot;
    /**
     * Changes only through addProgress; draw tests bit 8, so the look flips every 256 units: 0 to
     * 255 one way, 256 to 511 the other.
     */
    public int progress;
    /**
     * Set by the constructor for kinds 4, 5, 6, 24, 26, 27, 28, 29 and 30; this class never reads
     * it.
     */
    public boolean wide;
    /**
     * One flag for every row: while true, kinds 8 and 13 show textBuffer, kind 28 and (outside the
     * screen 6 case) kinds 5, 27 and 30 use string 149 on the left, and kind 24 does the same on
     * screen 7.
     */
    public static boolean editing;
    public String label;
    /**
     * Added to x before drawing by kinds 0, 7, 8 to 17, 19, 20 and 22; the other kinds ignore it.
     */
    public int offsetX = 0;

    /**
     * Text typed for kinds 8 and 13, shared by all rows; the cursor after it is drawn only while
     * it holds fewer than 7 characters.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Drawn after textBuffer as the cursor; the constructor puts it back to '_'.
     */
    public static char cursorChar = '_';
    /**
     * tapCount and tapTimer are only set back to 0 by the constructor; nothing else in this class
     * reads or changes them.
     */
    public static int tapCount;
    public static int tapTimer;

    /**
     * Stores label, kind and slot and clears progress; wide is decided from kind alone, so
     * assigning kind later does not update it.
     */
    public MenuItem(String label, int kind, int slot) {
        this.label = label;
        this.kind = kind;
        this.slot = slot;
        this.progress = 0;
        this.wide = false;
        // Constructing any item resets the static entry state (editing, cursorChar, tapCount,
        // tapTimer) for every item at once, so build menus before text entry starts, not during
        // it.
        editing = false;
        cursorChar = '_';
        tapCount = 0;
        tapTimer = 0;
        if (this.kind == 24 || this.kind == 5 || this.kind == 30 || this.kind == 4 || this.kind == 26 || this.kind == 27 || this.kind == 28 || this.kind == 29 || this.kind == 6) {
            this.wide = true;
        }
    }

    /**
     * Draws the row into the box at x, y of the given width and height, laid out by kind; where a
     * case checks selected it usually switches to font 3 and red. Kinds 7 and 18 also write shared
     * state: the label, and an entry of shopItems.
     */
    public final void draw(FontCache g, int x, int y, int width, int height, boolean selected) {
        // Colour for the labels of kinds 8 to 17 that follow selection; the selected value is red.
        int textColor = 405072;
        if (selected) {
            textColor = 16711680;
        }

        // Three pixels above y; used as the y of the caption drawn by kinds 8 to 17.
        int labelY = y - 3;
        switch (this.kind) {
            // Sprite 20 sits at the right edge, centred vertically, and the label is placed 5
            // pixels inside that edge.
            case 0:
                x += this.offsetX;
                g.drawSprite(20, x + width, y + (height >> 1), 10);
                if (selected) {
                    drawText(g, 3, this.label, x + width - 5, y + (height >> 1), 10, 16711680);
                } else {
                    drawText(g, 2, this.label, x + width - 5, y + (height >> 1), 10, 405072);
                }
                break;
            // Kinds 1 to 3 centre the label in colour 0 and differ only in font (4, 2, 3); they
            // ignore selection and offsetX.
            case 1:
                drawText(g, 4, this.label, x + (width >> 1), y + (height >> 1), 3, 0);
                break;
            case 2:
                drawText(g, 2, this.label, x + (width >> 1), y + (height >> 1), 3, 0);
                break;
            case 3:
                drawText(g, 3, this.label, x + (width >> 1), y + (height >> 1), 3, 0);
                break;
            // Soft-key bar with the fixed strings 0 and 1.
            case 4:
                drawPair(g, StringTable.getString(0), StringTable.getString(1), x, y, width, height);
                break;
            case 5:
            case 27:
            case 30:
                // These checks run in priority order. On screen 6, a levelGoals entry whose second
                // value is not 1 wins over editing, and editing wins over kind 30's own label.
                if (GameController.screenId == 6 && GameState.levelGoals[GameState.difficulty * 3 + 1] != 1) {
                    drawPair(g, StringTable.getString(148), StringTable.getString(17), x, y, width, height);
                } else if (editing) {
                    drawPair(g, StringTable.getString(149), StringTable.getString(17), x, y, width, height);
                } else if (this.kind == 30) {
                    drawPair(g, StringTable.getString(155), StringTable.getString(17), x, y, width, height);
                } else {
                    drawPair(g, StringTable.getString(0), StringTable.getString(17), x, y, width, height);
                }
                break;
            // Kind 6 has a height, 5% of the screen width, but draws nothing.
            case 6:
                break;
            // Shows the current difficulty's levelGoals text between two arrows, with sprite 19
            // above a strip of sprite 20 tiles along the row's bottom.
            case 7: {
                x += this.offsetX;
                g.drawSprite(19, x + (width >> 1), y + height - FontCache.getRegionHeight(20) - 5, 33);
                // Tiles step by half the sprite width, and the loop runs from viewWidth /
                // tileWidth down to 0, one tile more than fits, so the strip reaches past the
                // view's right edge. For viewWidth 240 and tileWidth 50 it draws 5 tiles at x 0,
                // 50, 100, 150 and 200, the last ending at 250.
                int tileWidth = FontCache.getRegionWidth(20) >> 1;

                for (int tile = ScreenManager.viewWidth / tileWidth; tile >= 0; --tile) {
                    g.drawSprite(20, tile * tileWidth, y + height, 36);
                }

                // Each triangle is arrowSize / 2 long and arrowSize / 2 tall. For arrowSize 16 the
                // right arrow runs from (arrowX, arrowY - 4) to its tip (arrowX + 8, arrowY) and
                // back to (arrowX, arrowY + 4).
                int arrowLength = KeyCodes.arrowSize / 2;
                int arrowHalf = KeyCodes.arrowSize / 4;
                // Colour 0 is set just before the triangles; the drawText calls below set their
                // own colour afterwards.
                g.drawFlags = 3;
                g.color = 0;
                g.fillColor = 0;
                int arrowX = x + width - KeyCodes.arrowSize;
                int arrowY = y + height - FontCache.getRegionHeight(20) / 2;
                g.drawTriangle(arrowX, arrowY - arrowHalf, arrowX + arrowLength, arrowY, arrowX, arrowY + arrowHalf);
                // The left arrow mirrors the right one, tip pointing left, with its base 1.5
                // sprite widths in from the right edge plus 20.
                arrowX = x + width - FontCache.getRegionWidth(20) - FontCache.getRegionWidth(20) / 2 + 20;
                g.drawTriangle(arrowX, arrowY - arrowHalf, arrowX - arrowLength, arrowY, arrowX, arrowY + arrowHalf);
                // The label is rewritten from levelGoals on every draw, so the constructor's label
                // is lost for this kind. levelGoals holds a triple per difficulty: string id first,
                // then a flag. Only flag 1 draws in the selectable colours; any other value draws
                // grey.
                this.label = StringTable.getString(GameState.levelGoals[GameState.difficulty * 3 + 0]);
                if (GameState.levelGoals[GameState.difficulty * 3 + 1] == 1) {
                    if (selected) {
                        // The goal text ends 1.5 arrow sizes in from the right edge, clear of the
                        // right arrow.
                        drawText(g, 3, this.label, x + width - KeyCodes.arrowSize * 3 / 2, y + height - FontCache.getRegionHeight(20) / 2, 10, 16711680);
                    } else {
                        drawText(g, 2, this.label, x + width - KeyCodes.arrowSize * 3 / 2, y + height - FontCache.getRegionHeight(20) / 2, 10, 405072);
                    }
                } else if (selected) {
                    drawText(g, 2, this.label, x + width - KeyCodes.arrowSize * 3 / 2, y + height - FontCache.getRegionHeight(20) / 2, 10, 8421504);
                } else {
                    drawText(g, 2, this.label, x + width - KeyCodes.arrowSize * 3 / 2, y + height - FontCache.getRegionHeight(20) / 2, 10, 2105376);
                }
                break;
            }
            // Name row: without editing, kind 13 shows opponentName and kind 8 playerName; while
            // editing, both show the same shared textBuffer.
            case 8:
            case 13:
                x += this.offsetX;
                g.drawSprite(20, x + width, y + (height >> 1), 10);
                if (editing) {
                    // Text entry: typed text followed by a blinking cursor while there is room
                    drawText(g, 5, StringTable.getString(122), x + (width >> 2) + KeyCodes.labelIndent, labelY, 24, 16711680);
                    drawText(g, 2, textBuffer.toString(), x + width - 15, y + (height >> 1), 10, 405072);
                    if (textBuffer.length() < 7) {
                        // Bit 8 of progress switches the cursor between font 3 red and font 2 in
                        // the normal colour, so it blinks as progress grows.
                        if ((this.progress >> 8 & 1) == 1) {
                            drawText(g, 3, "" + cursorChar, x + width - 15, y + (height >> 1), 6, 16711680);
                        } else {
                            drawText(g, 2, "" + cursorChar, x + width - 15, y + (height >> 1), 6, 405072);
                        }
                    }
                } else {
                    drawText(g, 5, StringTable.getString(122), x + (width >> 2) + KeyCodes.labelIndent, labelY, 24, textColor);
                    if (selected) {
                        drawText(g, 3, this.kind == 13 ? GameState.opponentName : GameState.playerName, x + width - 5, y + (height >> 1), 10, textColor);
                    } else {
                        drawText(g, 2, this.kind == 13 ? GameState.opponentName : GameState.playerName, x + width - 5, y + (height >> 1), 10, textColor);
                    }
                }
                break;
            // Four swatches from colorASwatches placed leftward from the right edge; kind 9 marks
            // playerColorA and kind 14 opponentColorA.
            case 9:
            case 14: {
                int chosen = GameState.playerColorA;
                if (this.kind == 14) {
                    chosen = GameState.opponentColorA;
                }

                x += this.offsetX;
                int arrowLength = KeyCodes.arrowSize / 2;
                int arrowHalf = KeyCodes.arrowSize / 4;
                g.drawSprite(20, x + width, y + (height >> 1), 10);
                int size = KeyCodes.arrowSize;

                // Swatch i starts at x + width - size - 15 - i * (size + 2); with x 0, width 120
                // and size 16, index 0 is at 89, 1 at 71, 2 at 53 and 3 at 35. drawFlags goes back
                // to 1 after each rect.
                for (int index = 0; index < 4; ++index) {
                    g.drawFlags = 3;
                    g.fillColor = GameState.colorASwatches[index];
                    g.color = GameState.colorASwatches[index];
                    // Only the chosen swatch gets a different color (its fillColor stays the
                    // swatch's): 12632319 while selected with bit 8 of progress clear, otherwise
                    // the normal text colour, so a selected row's marker blinks. A chosen value
                    // outside 0 to 3 marks nothing.
                    if (chosen == index) {
                        if (selected && (this.progress >> 8 & 1) != 1) {
                            g.color = 12632319;
                        } else {
                            g.color = 405072;
                        }
                    }

                    g.drawRect(x + width - size - 15 - index * (size + 2), y + (height - size) / 2, size, size);
                    g.drawFlags = 1;
                }

                // Arrows appear only on the selected row, one pixel higher than in kind 7.
                if (selected) {
                    g.drawFlags = 3;
                    g.color = 0;
                    g.fillColor = 0;
                    int arrowX = x + width - 10;
                    int arrowY = y + height - FontCache.getRegionHeight(20) / 2 - 1;
                    g.drawTriangle(arrowX, arrowY - arrowHalf, arrowX + arrowLength, arrowY, arrowX, arrowY + arrowHalf);
                    arrowX = x + width - FontCache.getRegionWidth(20) + 20;
                    g.drawTriangle(arrowX, arrowY - arrowHalf, arrowX - arrowLength, arrowY, arrowX, arrowY + arrowHalf);
                }

                // Caption string 123 at labelY, drawn after the swatches in textColor.
                drawText(g, 5, StringTable.getString(123), x + (width >> 2) + KeyCodes.labelIndent, labelY, 24, textColor);
                break;
            }
            // Same layout as kinds 9 and 14, using colorBSwatches, playerColorB or opponentColorB,
            // and caption 124.
            case 10:
            case 15: {
                int chosen = GameState.playerColorB;
                if (this.kind == 15) {
                    chosen = GameState.opponentColorB;
                }

                x += this.offsetX;
                int arrowLength = KeyCodes.arrowSize / 2;
                int arrowHalf = KeyCodes.arrowSize / 4;
                g.drawSprite(20, x + width, y + (height >> 1), 10);
                int size = KeyCodes.arrowSize;

                for (int index = 0; index < 4; ++index) {
                    g.drawFlags = 3;
                    g.fillColor = GameState.colorBSwatches[index];
                    g.color = GameState.colorBSwatches[index];
                    if (chosen == index) {
                        if (selected && (this.progress >> 8 & 1) != 1) {
                            g.color = 12632319;
                        } else {
                            g.color = 405072;
                        }
                    }

                    g.drawRect(x + width - size - 15 - index * (size + 2), y + (height - size) / 2, size, size);
                    g.drawFlags = 1;
                }

                if (selected) {
                    g.drawFlags = 3;
                    g.color = 0;
                    g.fillColor = 0;
                    int arrowX = x + width - 10;
                    int arrowY = y + height - FontCache.getRegionHeight(20) / 2 - 1;
                    g.drawTriangle(arrowX, arrowY - arrowHalf, arrowX + arrowLength, arrowY, arrowX, arrowY + arrowHalf);
                    arrowX = x + width - FontCache.getRegionWidth(20) + 20;
                    g.drawTriangle(arrowX, arrowY - arrowHalf, arrowX - arrowLength, arrowY, arrowX, arrowY + arrowHalf);
                }

                drawText(g, 5, StringTable.getString(124), x + (width >> 2) + KeyCodes.labelIndent, labelY, 24, textColor);
                break;
            }
            // Same layout again, with colorCSwatches, playerColorC or opponentColorC, and caption
            // 125.
            case 11:
            case 16: {
                int chosen = GameState.playerColorC;
                if (this.kind == 16) {
                    chosen = GameState.opponentColorC;
                }

                x += this.offsetX;
                int arrowLength = KeyCodes.arrowSize / 2;
                int arrowHalf = KeyCodes.arrowSize / 4;
                g.drawSprite(20, x + width, y + (height >> 1), 10);
                int size = KeyCodes.arrowSize;

                for (int index = 0; index < 4; ++index) {
                    g.drawFlags = 3;
                    g.fillColor = GameState.colorCSwatches[index];
                    g.color = GameState.colorCSwatches[index];
                    if (chosen == index) {
                        if (selected && (this.progress >> 8 & 1) != 1) {
                            g.color = 12632319;
                        } else {
                            g.color = 405072;
                        }
                    }

                    g.drawRect(x + width - size - 15 - index * (size + 2), y + (height - size) / 2, size, size);
                    g.drawFlags = 1;
                }

                if (selected) {
                    g.drawFlags = 3;
                    g.color = 0;
                    g.fillColor = 0;
                    int arrowX = x + width - 10;
                    int arrowY = y + height - FontCache.getRegionHeight(20) / 2 - 1;
                    g.drawTriangle(arrowX, arrowY - arrowHalf, arrowX + arrowLength, arrowY, arrowX, arrowY + arrowHalf);
                    arrowX = x + width - FontCache.getRegionWidth(20) + 20;
                    g.drawTriangle(arrowX, arrowY - arrowHalf, arrowX - arrowLength, arrowY, arrowX, arrowY + arrowHalf);
                }

                drawText(g, 5, StringTable.getString(125), x + (width >> 2) + KeyCodes.labelIndent, labelY, 24, textColor);
                break;
            }
            // Board option row: kind 12 reads playerBoard and kind 17 opponentBoard.
            case 12:
            case 17: {
                int option = GameState.playerBoard;
                if (this.kind == 17) {
                    option = GameState.opponentBoard;
                }

                // boardOptions holds a triple per option and only its first entry, a string id, is
                // read here. Option 2 reads boardOptions[6].
                option *= 3;
                // Indexes 7, 10, 13, 16 and 19 are the state entries of shopItems slots 6, 9, 12,
                // 15 and 18; when all are 0 the arrows stay hidden even on the selected row.
                boolean anyUnlocked = GameState.shopItems[7] != 0 || GameState.shopItems[10] != 0 || GameState.shopItems[13] != 0 || GameState.shopItems[16] != 0 || GameState.shopItems[19] != 0;
                x += this.offsetX;
                int arrowLength = KeyCodes.arrowSize / 2;
                int arrowHalf = KeyCodes.arrowSize / 4;
                g.drawSprite(20, x + width, y + (height >> 1), 10);
                if (selected) {
                    g.drawFlags = 3;
                    g.color = 0;
                    g.fillColor = 0;
                    if (anyUnlocked) {
                        int arrowX = x + width - 10;
                        // These arrows sit two pixels above the strip's centre, one more than in
                        // the swatch rows.
                        int arrowY = y + height - FontCache.getRegionHeight(20) / 2 - 2;
                        g.drawTriangle(arrowX, arrowY - arrowHalf, arrowX + arrowLength, arrowY, arrowX, arrowY + arrowHalf);
                        arrowX = x + width - FontCache.getRegionWidth(20) + 20;
                        g.drawTriangle(arrowX, arrowY - arrowHalf, arrowX - arrowLength, arrowY, arrowX, arrowY + arrowHalf);
                    }
                }

                drawText(g, 5, StringTable.getString(126), x + (width >> 2) + KeyCodes.labelIndent, labelY, 24, textColor);
                if (selected) {
                    // The option text ends 15 pixels inside the right edge, in font 3 when
                    // selected and font 2 otherwise.
                    drawText(g, 3, StringTable.getString(GameState.boardOptions[option]), x + width - 15, y + (height >> 1), 10, textColor);
                } else {
                    drawText(g, 2, StringTable.getString(GameState.boardOptions[option]), x + width - 15, y + (height >> 1), 10, textColor);
                }
                break;
            }
            // Shop row for this slot's group in shopItems; the highlight box in 11184895 is filled
            // behind the row only when selected.
            case 18: {
                g.drawFlags = 3;
                g.color = 16777215;
                g.fillColor = 16777215;
                if (selected) {
                    g.color = 11184895;
                    g.fillColor = 11184895;
                    g.drawRect(x, y, width, height);
                }

                if (this.slot == 24 && !KeyCodes.extraSlotEnabled) {
                    // Drawing has a side effect: when the extra slot is off, slot 24's state is
                    // forced to -2 in the shared table, so every later reader of shopItems sees
                    // that row as empty.
                    GameState.shopItems[this.slot + 1] = -2;
                }

                // shopItems holds a triple per slot: string id, state, number. State -2 draws an
                // empty row, -1 the name only, 0 the name with its number, and any other state the
                // name in red with "+".
                if (GameState.shopItems[this.slot + 1] == -2) {
                    drawText(g, 4, "", x + 5, y + (height >> 1), 6, 405072);
                    break;
                }

                if (GameState.shopItems[this.slot + 1] == -1) {
                    drawText(g, 4, StringTable.getString(GameState.shopItems[this.slot]), x + 5, y + (height >> 1), 6, 405072);
                    break;
                }

                // Any state other than -2, -1 or 0 keeps this red.
                int itemColor = 16711680;
                if (GameState.shopItems[this.slot + 1] == 0) {
                    // A number below totalScore draws in the normal colour; equal or above
                    // draws dark.
                    if (GameState.shopItems[this.slot + 2] < GameState.totalScore) {
                        // With a number of 500, totalScore 600 gives the normal colour, while
                        // totalScore 500 or 400 gives the dark one.
                        itemColor = 405072;
                    } else {
                        itemColor = 2105376;
                    }
                    drawText(g, 4, StringTable.getString(GameState.shopItems[this.slot]), x + 5, y + (height >> 1), 6, itemColor);
                    drawText(g, 4, "" + GameState.shopItems[this.slot + 2], x + width - 5, y + (height >> 1), 10, itemColor);
                } else {
                    drawText(g, 4, StringTable.getString(GameState.shopItems[this.slot]), x + 5, y + (height >> 1), 6, itemColor);
                    drawText(g, 4, "+", x + width - 5, y + (height >> 1), 10, itemColor);
                }
                break;
            }
            // Toggle row for musicEnabled: name string 7 followed by string 5 when on or 6 when
            // off, drawn through drawLabeled.
            case 19: {
                x += this.offsetX;
                String name = StringTable.getString(7);
                String state = StringTable.getString(GameState.musicEnabled ? 5 : 6);
                g.drawSprite(20, x + width, y + (height >> 1), 10);
                if (selected) {
                    this.drawLabeled(g, 3, name, state, x + width - 5, y + (height >> 1), 10, 16777215, 16711680);
                } else {
                    this.drawLabeled(g, 2, name, state, x + width - 5, y + (height >> 1), 10, 8421631, 405072);
                }
                break;
            }
            // Same toggle layout for soundEnabled, with name string 75.
            case 20: {
                x += this.offsetX;
                String name = StringTable.getString(75);
                String state = StringTable.getString(GameState.soundEnabled ? 5 : 6);
                g.drawSprite(20, x + width, y + (height >> 1), 10);
                if (selected) {
                    this.drawLabeled(g, 3, name, state, x + width - 5, y + (height >> 1), 10, 16777215, 16711680);
                } else {
                    this.drawLabeled(g, 2, name, state, x + width - 5, y + (height >> 1), 10, 8421631, 405072);
                }
                break;
            }
            // Same toggle layout for alternateKeys, with name string 106.
            case 22: {
                x += this.offsetX;
                String name = StringTable.getString(106);
                String state = StringTable.getString(GameState.alternateKeys ? 5 : 6);
                g.drawSprite(20, x + width, y + (height >> 1), 10);
                if (selected) {
                    this.drawLabeled(g, 3, name, state, x + width - 5, y + (height >> 1), 10, 16777215, 16711680);
                } else {
                    this.drawLabeled(g, 2, name, state, x + width - 5, y + (height >> 1), 10, 8421631, 405072);
                }
                break;
            }
            // Score row picked by slot: 0 is the header, 1 bestLevelScore, 2 bestTotal and 3 a
            // sum; the value column starts at 60% of the width, e.g. x + 144 for width 240.
            case 23:
                g.drawFlags = 1;
                g.color = 16777215;
                g.fillColor = 16777215;
                if (selected) {
                    g.color = 0;
                }

                if (this.slot == 0) {
                    drawText(g, 4, StringTable.getString(107), x + 5, y + (height >> 1), 6, 405072);
                    drawText(g, 4, StringTable.getString(108), x + width * 6 / 10, y + (height >> 1), 6, 405072);
                } else if (this.slot == 1) {
                    drawText(g, 4, StringTable.getString(76), x + 5, y + (height >> 1), 6, 405072);
                    drawText(g, 4, "" + GameState.bestLevelScore, x + width * 6 / 10, y + (height >> 1), 6, 405072);
                } else if (this.slot == 2) {
                    drawText(g, 4, StringTable.getString(78), x + 5, y + (height >> 1), 6, 405072);
                    drawText(g, 4, "" + GameState.bestTotal, x + width * 6 / 10, y + (height >> 1), 6, 405072);
                } else if (this.slot == 3) {
                    drawText(g, 4, StringTable.getString(79), x + 5, y + (height >> 1), 6, 405072);
                    // bestTotal 1000, bonusScore 200 and bestLevelScore 300 show 1500.
                    drawText(g, 4, "" + (GameState.bestTotal + GameState.bonusScore + GameState.bestLevelScore), x + width * 6 / 10, y + (height >> 1), 6, 405072);
                }
                break;
            case 24:
                // The left label appears only on screen 7 while editing is set; otherwise only the
                // right label is drawn.
                if (GameController.screenId == 7 && editing) {
                    drawPair(g, StringTable.getString(149), StringTable.getString(17), x, y, width, height);
                } else {
                    drawPair(g, null, StringTable.getString(17), x, y, width, height);
                }
                break;
            // Centred label that, unlike kinds 1 to 3, follows selection: font 3 red when
            // selected, else font 2.
            case 25:
                if (selected) {
                    drawText(g, 3, this.label, x + (width >> 1), y + (height >> 1), 3, 16711680);
                } else {
                    drawText(g, 2, this.label, x + (width >> 1), y + (height >> 1), 3, 405072);
                }
                break;
            // Soft-key bar with the fixed strings 9 and 10.
            case 26:
                drawPair(g, StringTable.getString(9), StringTable.getString(10), x, y, width, height);
                break;
            // Left soft key is string 149 while editing, else 150; the right one is always string
            // 17.
            case 28:
                if (editing) {
                    drawPair(g, StringTable.getString(149), StringTable.getString(17), x, y, width, height);
                } else {
                    drawPair(g, StringTable.getString(150), StringTable.getString(17), x, y, width, height);
                }
                break;
            case 29: {
                // Reads another menu, so GameController.subMenu must have a selected item with a
                // valid shopItems slot whenever this row is drawn.
                MenuItem current = GameController.subMenu.getSelectedItem();
                // Soft key 0 is offered only when the sub-menu's selected item has state 0 and a
                // number no greater than totalScore.
                if (GameState.shopItems[current.slot + 1] == 0 && GameState.shopItems[current.slot + 2] <= GameState.totalScore) {
                    drawPair(g, StringTable.getString(0), StringTable.getString(17), x, y, width, height);
                } else {
                    drawPair(g, null, StringTable.getString(17), x, y, width, height);
                }
                break;
            }
            // Kind 21 and any unlisted kind land here and draw nothing, though kind 21 still gets
            // a size from getWidth and getHeight.
            default:
                break;
        }

    }

    /**
     * Draws name and value on one line in the same font and anchor; the value is drawn at x and
     * the name at x minus the value's width, so with x 200 and a value 30 wide the name is drawn
     * at 170.
     */
    private void drawLabeled(FontCache g, int font, String name, String value, int x, int y, int anchor, int altColor, int color) {
        drawText(g, font, name, x - FontCache.stringWidth(font, value), y, anchor, color);
        drawText(g, font, value, x, y, anchor, color);
    }

    /**
     * Every string in this class is drawn through here; it sets the font, adds
     * KeyCodes.textBaseline to y for every font except 4, then sets g.color, which replaces any
     * shape colour set on g before.
     */
    private static void drawText(FontCache g, int font, String text, int x, int y, int anchor, int color) {
        g.setFont(font);
        if (font != 4) {
            y += KeyCodes.textBaseline;
        }

        g.color = color;
        g.drawString(text, x, y, anchor);
    }

    /**
     * Each 256 units added flips bit 8 of progress, which draw uses for blinking; negative amounts
     * are added as given.
     */
    public final void addProgress(int amount) {
        this.progress += amount;
    }

    /**
     * Returns 0 until GameController.graphics is set, then, by kind, half the screen width, the
     * screen width minus 18, or the full width; a 240 pixel screen gives 120, 222 or 240. Unknown
     * kinds return 0.
     */
    public final int getWidth() {
        if (GameController.graphics == null) {
            return 0;
        } else {
            switch (this.kind) {
                case 0:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 25:
                    return ScreenManager.getScreenWidth() >> 1;
                case 1:
                case 2:
                case 3:
                case 18:
                case 23:
                    return ScreenManager.getScreenWidth() - 18;
                case 4:
                case 5:
                case 6:
                case 7:
                case 24:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    return ScreenManager.getScreenWidth();
                default:
                    return 0;
            }
        }
    }

    /**
     * Also 0 until GameController.graphics is set; the heights come from sprite regions 20, 19 and
     * 233 or from font line heights, so they follow the loaded assets.
     */
    public final int getHeight() {
        if (GameController.graphics == null) {
            return 0;
        } else {
            switch (this.kind) {
                case 0:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                    return FontCache.getRegionHeight(20) + 1;
                case 1:
                case 3:
                case 18:
                case 23:
                    return FontCache.getLineHeight(4) + 1;
                case 2:
                    // Kind 2 gets twice a font 2 line height.
                    return FontCache.getLineHeight(2) * 2;
                case 4:
                case 5:
                case 24:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    return FontCache.getRegionHeight(233) + 2;
                case 6:
                    // Derived from the screen width, not its height: a 240 pixel wide screen gives
                    // 12.
                    return ScreenManager.getScreenWidth() * 5 / 100;
                case 7:
                    // Tall enough for sprite 19 above the sprite 20 strip that kind 7 draws, plus
                    // 2.
                    return FontCache.getRegionHeight(20) + FontCache.getRegionHeight(19) + 2;
                case 25:
                    return FontCache.getLineHeight(2) + 1;
                default:
                    return 0;
            }
        }
    }

    /**
     * Draws a soft-key bar: the left text with sprite 232 and the right text with sprite 233, both
     * centred vertically in the row and in red. Sprites sit at 0 and viewWidth while text uses x
     * and width, and a null side draws neither sprite nor text.
     */
    private void drawPair(FontCache g, String leftText, String rightText, int x, int y, int width, int height) {
        // Left and right softkey labels trade places when the default layout is off
        if (!KeyCodes.defaultSoftkeys) {
            String swap = rightText;
            rightText = leftText;
            leftText = swap;
        }

        // The swap comes before the null checks, so a lone right label, as in kinds 24 and 29,
        // moves to the left side when defaultSoftkeys is false.
        int halfHeight = height >> 1;
        if (leftText != null) {
            // Text passes through toDisplayCase before it is drawn.
            String text = GameState.toDisplayCase(leftText);
            g.drawSprite(232, 0, y + halfHeight, 6);
            drawText(g, 2, text, x + 2, y + halfHeight, 6, 16711680);
        }

        if (rightText != null) {
            String text = GameState.toDisplayCase(rightText);
            g.drawSprite(233, ScreenManager.viewWidth, y + halfHeight, 10);
            drawText(g, 2, text, x + width - 2, y + halfHeight, 10, 16711680);
        }

    }
}
