/*
 * Keeps a Vector of MenuItem rows, one selected index and a vertical scroll offset, and draws the
 * rows that fall inside a clipped rectangle. On each call, paint also moves scrollOffset halfway
 * toward bringing the selected row into view, so repeated paints animate the scroll. paint stores
 * menuHeight in viewHeight, which scrollUp and scrollDown read. Moves of the selection skip rows
 * whose wide flag is set where they can.
 */
package unnamed;

import java.util.Vector;

public class ScrollableMenu {
    /**
     * Pixel shift of the rows, which start at the menu's top plus this value; it becomes negative
     * as the list scrolls down.
     */
    public int scrollOffset = 0;
    public boolean showScrollbar = false;
    /**
     * Set by paint when showScrollbar is on: true when the rows are taller than menuHeight + 1.
     */
    public boolean scrollbarActive = false;
    public int viewHeight;
    public Vector items;
    public int selectedIndex = 0;
    
    public ScrollableMenu() {
        items = new Vector();
    }
    
    public final void reset() {
        clear();
    }
    
    public final void clear() {
        selectedIndex = 0;
        scrollOffset = 0;
        items.removeAllElements();
    }
    
    public final void addItem(final MenuItem item) {
        items.addElement(item);
    }
    
    public final void paint(final FontCache g, final int screenMenuX, final int screenMenuY, final int menuWidth, final int menuHeight, final int alignment, final int scrollbarX, final int scrollbarY) {
        viewHeight = menuHeight;
        if (items.size() == 0) {
            return;
        }
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        g.setClip(screenMenuX, screenMenuY, menuWidth, menuHeight + 1);
        // pos ends as the selected row's top relative to the view's top.
        int pos = scrollOffset;
        for (int i = 0; i < items.size(); ++i) {
            final MenuItem item = (MenuItem)items.elementAt(i);
            if (selectedIndex == i) {
                break;
            }
            pos += item.getHeight();
        }
        final MenuItem item = (MenuItem)items.elementAt(selectedIndex);
        final int h = item.getHeight();
        // Scroll halfway towards keeping the selected item visible
        if ((pos &= 0xFFFFFFFE) < 0) {
            scrollOffset += -pos >> 1;
        }
        else if (pos > menuHeight - h) {
            scrollOffset -= pos - menuHeight + h >> 1;
        }
        final int totalHeight = getTotalHeight();
        int vOffset = 0;
        // Vertical alignment applies only when the rows are shorter than the menu: low nibble 2
        // moves them to the bottom and 1 centres them.
        if (totalHeight < menuHeight) {
            if ((alignment & 0xF) == 0x2) {
                vOffset = menuHeight - totalHeight;
            }
            else if ((alignment & 0xF) == 0x1) {
                vOffset = (menuHeight - totalHeight) / 2;
            }
        }
        int y = screenMenuY + scrollOffset;
        for (int i = 0; i < items.size(); ++i) {
            final MenuItem mi = (MenuItem)items.elementAt(i);
            // Only rows overlapping the menu's vertical range are drawn; high nibble 0x20 aligns
            // right and 0x10 centres.
            if (y <= screenMenuY + menuHeight && y + mi.getHeight() > screenMenuY) {
                int hOffset = 0;
                if ((alignment & 0xF0) == 0x20) {
                    hOffset = menuWidth - mi.getWidth();
                }
                else if ((alignment & 0xF0) == 0x10) {
                    hOffset = (menuWidth - mi.getWidth()) / 2;
                }
                mi.draw(g, screenMenuX + hOffset, y + vOffset, mi.getWidth(), mi.getHeight(), selectedIndex == i);
            }
            y += mi.getHeight();
        }
        // The caller's clip is restored first, so the scrollbar at scrollbarX is not clipped to
        // the menu.
        g.setClip(cx, cy, cw, ch);
        if (showScrollbar && totalHeight > 0) {
            if (totalHeight <= menuHeight + 1) {
                scrollbarActive = false;
                return;
            }
            scrollbarActive = true;
            // Thumb position and size are proportional: totalHeight 300, menuHeight 100 and
            // scrollOffset -150 give scrollY 50 and scrollH 100 * 100 / 300 + 2 = 35.
            final int scrollY = -scrollOffset * menuHeight / totalHeight;
            final int scrollH = menuHeight * menuHeight / totalHeight + 2;
            g.drawFlags = 1;
            g.fillColor = 4194304;
            g.drawRect(scrollbarX, scrollbarY, 1, menuHeight);
            g.fillColor = 16744576;
            g.drawRect(scrollbarX - 1, scrollbarY + scrollY, 3, scrollH);
            g.fillColor = 16719904;
            g.drawRect(scrollbarX, scrollbarY + scrollY + 1, 2, scrollH - 1);
            g.fillColor = 16728128;
            g.drawRect(scrollbarX, scrollbarY + scrollY + 1, 1, scrollH - 2);
            g.fillColor = 16715792;
            g.drawRect(scrollbarX - 1, scrollbarY + scrollY + scrollH, 3, 1);
        }
    }
    
    public final void advanceProgress(final int amount) {
        for (int i = 0; i < items.size(); ++i) {
            final MenuItem item = (MenuItem)items.elementAt(i);
            item.addProgress(amount);
        }
    }
    
    public final void selectPrevious() {
        stepBackward(true);
    }
    
    public final void stepBackward(final boolean cycle) {
        int allSteps = items.size();
        if (allSteps == 0) {
            return;
        }
        // With cycle the index wraps at the start; without it, the index stops at 0. The loop
        // keeps moving while the landed row is wide, for at most size + 1 moves, so an all-wide
        // list ends on a wide row.
        do {
            if (cycle) {
                // continue in a do-while jumps to the while test, so the wide check still runs.
                if (--selectedIndex >= 0) {
                    continue;
                }
                selectedIndex = items.size() - 1;
            }
            else {
                if (selectedIndex <= 0) {
                    continue;
                }
                selectedIndex = selectedIndex - 1;
            }
        } while (getItem(selectedIndex).wide && --allSteps >= 0);
    }
    
    public final void selectNext() {
        stepForward(true);
    }
    
    /**
     * Mirror of stepBackward: with cycle it wraps to 0 past the end, otherwise it stops at the
     * last row.
     */
    public final void stepForward(final boolean cycle) {
        int allSteps = items.size();
        if (allSteps == 0) {
            return;
        }
        do {
            if (cycle) {
                if (++selectedIndex < items.size()) {
                    continue;
                }
                selectedIndex = 0;
            }
            else {
                if (selectedIndex >= items.size() - 1) {
                    continue;
                }
                selectedIndex = selectedIndex + 1;
            }
        } while (getItem(selectedIndex).wide && --allSteps >= 0);
    }
    
    private MenuItem getItem(final int position) {
        return (MenuItem)items.elementAt(position);
    }
    
    /**
     * Clamped at the first row without wrapping, skipping wide rows like the stepping methods;
     * incrementSelection clamps at the last row. scrollUp and scrollDown use them.
     */
    private void decrementSelection() {
        int allSteps = items.size();
        if (allSteps == 0) {
            return;
        }
        do {
            if (--selectedIndex < 0) {
                selectedIndex = 0;
            }
        } while (getItem(selectedIndex).wide && --allSteps >= 0);
    }
    
    private void incrementSelection() {
        int allSteps = items.size();
        if (allSteps == 0) {
            return;
        }
        do {
            if (++selectedIndex >= items.size()) {
                selectedIndex = items.size() - 1;
            }
        } while (getItem(selectedIndex).wide && --allSteps >= 0);
    }
    
    public final void scrollUp() {
        if (items.size() == 0) {
            return;
        }
        // Does nothing when the rows fit within viewHeight + 2, viewHeight being the height from
        // the last paint.
        if (getTotalHeight() <= viewHeight + 2) {
            return;
        }
        int pos = 0;
        int tries = 0;
        // Moves one row at a time until the selected row lies entirely above or below the view,
        // for at most 101 moves. If the end row is still in view, only the cap ends the loop.
        // scrollDown does the same downward, and paint then scrolls toward the selection.
        do {
            decrementSelection();
            pos = scrollOffset;
            for (int row = 0; row < items.size(); ++row) {
                final MenuItem item = (MenuItem)items.elementAt(row);
                if (selectedIndex == row) {
                    break;
                }
                pos += item.getHeight();
            }
        } while (pos > -((MenuItem)items.elementAt(selectedIndex)).getHeight() && pos < viewHeight && tries++ < 100);
    }
    
    public final void scrollDown() {
        if (items.size() == 0) {
            return;
        }
        if (getTotalHeight() <= viewHeight + 2) {
            return;
        }
        int pos = 0;
        int tries = 0;
        do {
            incrementSelection();
            pos = scrollOffset;
            for (int row = 0; row < items.size(); ++row) {
                final MenuItem item = (MenuItem)items.elementAt(row);
                if (selectedIndex == row) {
                    break;
                }
                pos += item.getHeight();
            }
        } while (pos > -((MenuItem)items.elementAt(selectedIndex)).getHeight() && pos < viewHeight && tries++ < 100);
    }
    
    public final MenuItem getSelectedItem() {
        // Vector.elementAt throws on an empty list, so callers need at least one item.
        return (MenuItem)items.elementAt(selectedIndex);
    }
    
    public final int getTotalHeight() {
        int totalHeight = 0;
        for (int i = 0; i < items.size(); ++i) {
            totalHeight += ((MenuItem)items.elementAt(i)).getHeight();
        }
        return totalHeight;
    }
}
