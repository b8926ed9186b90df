/*
 * Draws a toolbar of up to three action icons for the unit given to setUnit and tracks which
 * action is highlighted. setUnit takes the action codes from the building or hunter. selectNext
 * and selectPrevious move the highlight and scroll a three-slot window over the list. Each of
 * these three marks the bar's strip of the map dirty so it gets redrawn. paint draws the visible
 * window and the highlighted action's label above the bar, then either the player's money when no
 * unit is set or a frame around the selected slot. selectedItem reports the code under the
 * highlight, or -1 when there is no list.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Simple horizontal toolbar for unit action selection. */
public class ActionBar
{
    private StrategyGame game;

    /** Pixel bounds of the action bar. */
    public int left;

    public int top;

    public int width;

    public int height;

    /** Currently selected item index within {@link #items}. */
    private int selected;

    /** Previously selected index, initialised to -1. */
    private int lastSelected;

    /** Scroll offset used when rendering long lists. */
    private int scroll;

    /** Currently inspected unit. */
    private Entity unit;

    /** Encoded enumeration describing available actions. */
    private int[] items;

    /** Creates the action bar at the supplied bounds. */

    public ActionBar(StrategyGame game, int left, int top, int width, int height)
    {
        this.game  =game;
        this.left  =left;
        this.top  =top;
        this.width  =width;
        this.height  =height;
        selected  =0;
        lastSelected  =-1;
        scroll  =0;
        items  =null;
        unit  =null;
    }

    /** Returns the currently highlighted menu item identifier. */
    public int selectedItem()
    {
        if (items == null)
            return -1;
        else
            return items[selected];
    }

    /** Renders the bar background, available actions and highlighted entry. */
    public void paint(Graphics graphics)
    {
        // Only three slots fit in the bar; shorter lists draw fewer slots.
        int displayLimit  =3;
        String label  ="";
        String highlightText  ="";
        graphics.setColor(0x980000);
        graphics.fillRect(left, top, width, height);
        graphics.setColor(0xFF0000);
        graphics.drawLine(left, top, left + width, top);

        if (items != null)
        {
            // i + scroll stays below items.length because scroll never exceeds items.length - 3
            // when the list is longer than three.
            for (int i  =0; i < (displayLimit <= items.length ? displayLimit  :items.length);
                    i = i + 1)
            {

                int spriteX  =0;
                int spriteY  =0;
                Image sheet  =Assets.iconSheet;

                // Each code picks a column, and for codes 6 to 9 also a row of actionSheet, as a
                // multiple of iconSize, plus its label; codes 5 and 52 share an icon and text, as
                // do 4 and 54. spriteX and sheet are reset for each slot, but label keeps the
                // previous slot's value for a code not listed.
                switch (items[i + scroll])
                {

                case 0:
                    spriteX  =0;
                    label  =game.texts[1];
                    break;

                case 1:
                    spriteX  =Assets.iconSize;
                    label  =game.texts[2];
                    break;

                case 2:
                    spriteX  =2 * Assets.iconSize;
                    label  =game.texts[4];
                    break;

                case 3:
                    spriteX  =3 * Assets.iconSize;
                    label  =game.texts[3];
                    break;

                case 4:
                    spriteX  =4 * Assets.iconSize;
                    label  =game.texts[5];
                    break;

                case 5:
                    spriteX  =7 * Assets.iconSize;
                    label  =game.texts[0];
                    break;

                case 6:
                    sheet  =Assets.actionSheet;
                    spriteX  =Assets.iconSize;
                    spriteY  =4 * Assets.iconSize;
                    label  =game.texts[9];
                    break;

                case 7:
                    sheet  =Assets.actionSheet;
                    spriteX  =Assets.iconSize;
                    spriteY  =1 * Assets.iconSize;
                    label  =game.texts[10];
                    break;

                case 8:
                    sheet  =Assets.actionSheet;
                    spriteX  =Assets.iconSize;
                    spriteY  =2 * Assets.iconSize;
                    label  =game.texts[11];
                    break;

                case 9:
                    sheet  =Assets.actionSheet;
                    spriteX  =Assets.iconSize;
                    spriteY  =3 * Assets.iconSize;
                    label  =game.texts[12];
                    break;

                case 10:
                    spriteX  =10 * Assets.iconSize;
                    label  =game.texts[13];
                    break;

                case 50:
                    spriteX  =5 * Assets.iconSize;
                    label  =game.texts[6];
                    break;

                case 51:
                    spriteX  =6 * Assets.iconSize;
                    label  =game.texts[7];
                    break;

                case 52:
                    spriteX  =7 * Assets.iconSize;
                    label  =game.texts[0];
                    break;

                case 53:
                    spriteX  =8 * Assets.iconSize;
                    label  =game.texts[8];
                    break;

                case 54:
                    spriteX  =4 * Assets.iconSize;
                    label  =game.texts[5];
                    break;
                }

                int background;

                // Only the selected slot's label is kept for drawing above the bar.
                if ((i + scroll) == selected)
                {
                    background  =0xEEBB22;
                    highlightText  =label;
                }
                else
                {
                    background  =0xEEBB22;
                }

                // Each slot is iconSize+1 pixels wide. Clipping to one slot and drawing the whole
                // sheet shifted by the offset shows only the chosen icon.
                graphics.setClip(left + i * (Assets.iconSize + 1) + 1, top + 2, Assets.iconSize,
                        Assets.iconSize);
                graphics.setColor(background);
                graphics.fillRect(left + i * (Assets.iconSize + 1) + 1, top + 2, Assets.iconSize,
                        Assets.iconSize);
                // Example with iconSize 16, left 0, slot 2 and code 3: the slot starts at x 35 and
                // the sheet is drawn at 35 - 48 = -13, so sheet pixels 48 to 63 fill the slot.
                graphics.drawImage(sheet, left + i * (Assets.iconSize + 1) + 1 -
                        spriteX,
                        top + 2 - spriteY, Graphics.TOP | Graphics.LEFT);

                // Unselected slots get the icon at index 9 of iconSheet drawn over them.
                if ((i + scroll) != selected)
                    graphics.drawImage(Assets.iconSheet, left + i * (Assets.iconSize + 1) +
                            1 - 9 * Assets.iconSize,
                            top + 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Restores full-canvas clipping, since the last slot's clip is still set and would hide
        // the text below.
        graphics.setClip(0, 0, game.canvas.getWidth(), game.canvas.getHeight());

        // The label is drawn twice, offset by one pixel, to give it a dark shadow, and it sits
        // just above the bar's top edge.
        if (highlightText != "")
        {
            Font labelFont  =Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(labelFont);
            graphics.setColor(0x404040);
            graphics.drawString(highlightText, left + 3, top - labelFont.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(highlightText, left + 2, top - labelFont.getHeight() - 1,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Without a unit there is nothing to select, so the bar shows the money right-aligned and
        // skips the selection frame.
        if (unit == null)
        {
            graphics.setColor(0xD0D0D0);
            Font moneyFont  =Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(moneyFont);

            String moneyText  =Assets.formatNumber(game.money, 5);
            graphics.drawString(moneyText, left + width - moneyFont.stringWidth(moneyText) - 2, top +
                    5,
                    Graphics.TOP | Graphics.LEFT);

            return;
        }

        // The frame starts one pixel left of the slot and is iconSize + 1 wide, so it covers the
        // gap between slots.
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(left + (selected - scroll) * (Assets.iconSize + 1), top + 1, Assets.iconSize +
                1,
                Assets.iconSize + 1);
    }

    /**
     * Stores the unit for which actions are shown and builds the enumeration
     * table describing available commands.
     */
    public void setUnit(Entity entity)
    {
        // typeId below 100 is read as a Building's item list and any other id as a Hunter's,
        // matching the id ranges Entity.create uses.
        unit  =entity;
        if (unit != null)
        {
            if (unit.typeId < 100)
                items  =((Building)unit).getItems();
            else
                items  =((Hunter)unit).items;
        }
        else
            items  =null;
        // A new unit always starts with its first action highlighted and an unscrolled window.
        selected  =0;
        scroll  =0;
        // Marks the bottom 15 pixels of the map view, in map coordinates, so the bar gets
        // repainted; it is skipped while no map exists.
        if (game.map != null)
            game.map.markDirty(game.map.viewX, game.map.viewY + game.map.viewHeight - 15, width, 15);
    }

    public void selectNext()
    {
        if (items == null)
            return;

        // Stops at the last item rather than wrapping.
        if (selected < (items.length - 1))
        {
            selected+=1;

            // Example: from selected 2 with scroll 0, moving to 3 gives 3 - 0 > 2, so scroll
            // becomes 1 and items 1 to 3 are shown.
            if ((selected - scroll) > 2)
                scroll+=1;
        }

        // The strip is marked dirty even when the selection did not move.
        game.map.markDirty(game.map.viewX, game.map.viewY + game.map.viewHeight - 15, width, 15);
    }

    public void selectPrevious()
    {
        if (items == null)
            return;

        if (selected > 0)
        {
            selected-=1;

            // Scrolls back one step once the highlight passes the first visible slot.
            if (selected < scroll)
                scroll-=1;
        }

        game.map.markDirty(game.map.viewX, game.map.viewY + game.map.viewHeight - 15, width, 15);
    }
}
