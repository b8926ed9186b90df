/*
 * Keeps a vertical list of ToggleItems in 15-pixel rows and shows a window of visibleCount rows
 * starting at scrollTop. rebuildItems fills the list from the labels read from menu.txt, and
 * addItem and insertItem grow the array one item at a time. selectIndex, moveUp and moveDown move
 * a single highlight and scroll the window so the highlight stays on screen. pressSelected and
 * releaseSelected pass a key press and release to the highlighted item.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu {

    private StrategyGame owner;
    public ToggleItem[] items;
    public int x;
    public int y;
    public int width;
    public int contentHeight;
    public int height;
    public int selectedIndex;
    public boolean inGame;
    private int visibleCount;
    private int scrollTop;
    public String[] labels;
    public static Font menuFont;

    public Menu(StrategyGame owner, int x, int y, int width, int height, boolean inGame) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.inGame = inGame;
        contentHeight = 0;
        // -1 means no item is highlighted, and the methods that touch the highlight check for it.
        selectedIndex = -1;
        // Integer division gives whole rows only; a height of 100 gives 6 rows, and the 10 spare
        // pixels go unused.
        visibleCount = height / 15;
        scrollTop = 0;
        // The font is static, so every menu shares it and only the first constructor creates it.
        if (menuFont == null) {
            menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        labels = Assets.readStrings("menu.txt");
        rebuildItems(inGame);
    }

    /**
     * Order depends on inGame, saved data and unlocked options. labels[4] is always last, and the
     * first item ends up selected.
     */
    public void rebuildItems(boolean inGame) {
        items = null;
        selectedIndex = -1;
        scrollTop = 0;
        if (inGame) {
            addItem(new ToggleItem(labels[5], 0));
            addItem(new ToggleItem(labels[9], 0));
            addItem(new ToggleItem(labels[8], 0));
        } else {
            addItem(new ToggleItem(labels[0], 0));
        }
        // The labels[10] item appears only when Assets reports a positive count for "SAVE".
        if (Assets.countOf("SAVE") > 0) {
            addItem(new ToggleItem(labels[10], 0));
        }
        if (Assets.optionsUnlocked) {
            addItem(new ToggleItem(labels[1], 1));
            addItem(new ToggleItem(labels[2], 1));
            addItem(new ToggleItem(labels[3], 1));
        }
        if (!inGame) {
            addItem(new ToggleItem(labels[6], 0));
            addItem(new ToggleItem(labels[7], 0));
        }
        addItem(new ToggleItem(labels[4], 0));
        selectIndex(0);
    }

    public void addItem(ToggleItem entry) {
        insertItem(entry, items == null ? 0 : items.length);
    }

    public void insertItem(ToggleItem item, int index) {
        ToggleItem[] newItems;
        if (items != null) {
            // Insertion shifts indices, so the highlight is cleared rather than left on the wrong
            // item; callers must select again, as rebuildItems does.
            if (selectedIndex != -1) {
                items[selectedIndex].highlighted = false;
                selectedIndex = -1;
            }
            newItems = new ToggleItem[items.length + 1];
            for (int i = 0; i < items.length; i++) {
                // Items at or after index move up one slot; inserting C at 1 into [A, B] gives [A,
                // C, B].
                newItems[i + (i >= index ? 1 : 0)] = items[i];
            }
            items = null;
        } else {
            newItems = new ToggleItem[1];
        }
        items = newItems;
        items[index] = item;
        // contentHeight covers at most visibleCount rows; 8 items with 6 visible rows gives 90.
        contentHeight = (items.length > visibleCount ? visibleCount : items.length) * 15;
    }

    public void selectIndex(int index) {
        if (selectedIndex != -1) {
            items[selectedIndex].highlighted = false;
        }
        selectedIndex = index;
        // index is not checked, so it must lie within items or the array access throws.
        items[index].highlighted = true;
    }

    public ToggleItem findItem(String label) {
        for (int i = 0; i < items.length; i++) {
            // Labels are compared with equals, and the first match wins; null means no item has
            // that label.
            if (items[i].label.equals(label)) {
                return items[i];
            }
        }
        return null;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < items.length; i++) {
            // Only rows inside the window are drawn, each placed by its distance from scrollTop,
            // so the first visible item sits at y.
            if (i <= items.length - 1
                    && i >= scrollTop
                    && i <= scrollTop + visibleCount - 1) {
                ToggleItem item = items[i];
                item.paint(g, x, y + (i - scrollTop) * 15, width);
            }
        }
    }

    public void moveDown() {
        if (selectedIndex < items.length - 1) {
            if (selectedIndex != -1) {
                items[selectedIndex].highlighted = false;
            }
            selectedIndex++;
            // The window scrolls only when the highlight passes its last row, and then by exactly
            // one row.
            if (selectedIndex > scrollTop + visibleCount - 1) {
                scrollTop++;
            }
            items[selectedIndex].highlighted = true;
        }
    }

    public void moveUp() {
        // At the top item, or with nothing highlighted, this does nothing.
        if (selectedIndex > 0) {
            if (selectedIndex != -1) {
                items[selectedIndex].highlighted = false;
            }
            selectedIndex--;
            if (selectedIndex < scrollTop) {
                scrollTop--;
            }
            items[selectedIndex].highlighted = true;
        }
    }

    public void pressSelected() {
        if (selectedIndex != -1) {
            items[selectedIndex].enable();
        }
    }

    public void releaseSelected() {
        if (selectedIndex != -1) {
            items[selectedIndex].disable();
        }
    }

    /**
     * Only labels is released, so rebuildItems must not run after dispose.
     */
    public void dispose() {
        for (int i = 0; i < labels.length; i++) {
            labels[i] = null;
        }
        labels = null;
        System.gc();
    }
}
