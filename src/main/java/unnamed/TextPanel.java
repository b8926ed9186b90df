/*
 * Draws a titled box whose body text is word-wrapped into lines once, in the constructor, then
 * shown through a clipped text area that scrolls 2 pixels at a time. The text area is the box
 * inset 4 pixels on each side, 18 pixels at the top and 2 at the bottom. paint draws the
 * background, then the title in one of two styles, then the visible lines. clear releases the
 * lines, so paint and scrolling must not be called after it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel {

    private StrategyGame owner;
    public String title;
    public int x;
    public int y;
    private int textX;
    private int textY;
    public int width;
    public int height;
    private int textWidth;
    private int textHeight;
    private String[] lines;
    private int scrollOffset;
    private final int margin;
    private Font font;
    private int backgroundColor;
    private int textColor;
    private int style;
    /**
     * Starts true and is set false only by drawLines, when no line falls inside the text area;
     * nothing sets it back to true.
     */
    public boolean overflowing;

    public TextPanel(StrategyGame owner, String title, String text, int x, int y,
            int width, int height, int backgroundColor, int textColor, int style) {
        this.margin = 10;
        this.scrollOffset = 0;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.overflowing = true;
        this.owner = owner;
        this.title = title;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.style = style;
        // A panel at (10, 10) sized 100 by 80 gets a text area at (14, 28) sized 92 by 60.
        this.textX = x + 4;
        this.textY = y + 18;
        this.textWidth = width - 8;
        this.textHeight = height - 20;
        wrapText(text);
    }

    public void scrollDown() {
        // The limit is the total text height minus the visible height. With 10 lines, a font 11
        // pixels high and a 60-pixel area, that is 120 - 60 = 60. An odd difference lets the
        // 2-pixel step end 1 pixel past the limit.
        if (scrollOffset < lines.length * (font.getHeight() + 1) - textHeight) {
            scrollOffset += 2;
        }
    }

    public void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset -= 2;
        }
    }

    public void paint(Graphics g) {
        // A background colour of -1 means no fill, so whatever is already drawn shows through.
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }
        g.setFont(font);
        // Style 0 puts a white title, shadowed 1 pixel in black, on a red frame; any other style
        // draws an orange title underlined in yellow 14 pixels below the top.
        if (style == 0) {
            drawFrame(g, x, y, width, height, 0xCB0000);
            g.setColor(0);
            g.drawString(title, x + 5, y + 5, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            g.drawString(title, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0xFE6500);
            g.drawString(title, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFF00);
            g.drawLine(x, y + 14, x + font.stringWidth(title) + 5, y + 14);
        }
        // The clip stops scrolled lines from drawing over the title; the full-canvas clip is
        // restored afterwards.
        g.setClip(textX, textY, textWidth, textHeight);
        drawLines(g);
        g.setClip(0, 0, owner.canvas.getWidth(), owner.canvas.getHeight());
    }

    /**
     * Drawn from back to front: a black shadow offset 3 pixels down and right, the fill, a white
     * outline, then a black outline 1 pixel inside it.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int fill) {
        g.setColor(0);
        g.fillRoundRect(x + 3, y + 3, w, h, 10, 10);
        g.setColor(fill);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(x, y, w, h, 10, 10);
        g.setColor(0);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 10, 10);
    }

    private void drawLines(Graphics g) {
        int drawnCount = 0;
        g.setFont(font);
        g.setColor(textColor);
        for (int i = 0; i < lines.length; i++) {
            // Rows are one font height plus 1 pixel apart, and a row is drawn if any part of it
            // lies in the text area.
            int drawY = i * (font.getHeight() + 1) - scrollOffset;
            if (drawY > -font.getHeight() && drawY < textHeight) {
                g.drawString(lines[i], textX, textY + drawY, Graphics.TOP | Graphics.LEFT);
                drawnCount++;
            }
        }
        if (drawnCount == 0) {
            overflowing = false;
        }
    }

    /**
     * Spaces and '|' end a word, and each word keeps one trailing space. A word that would make
     * the line reach textWidth - 4 starts a new line, and '|' also ends the line. So "ab|cd" gives
     * "ab " and "cd". If the first word is already too wide, an empty line is added before it.
     */
    @SuppressWarnings("unchecked")
    private void wrapText(String text) {
        Vector linesVec = new Vector();
        String currentLine = new String();
        char[] chars = text.toCharArray();
        String currentWord = new String();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != ' ' && chars[i] != '|') {
                currentWord = currentWord + chars[i];
            } else {
                currentWord = currentWord + ' ';
                String tempLine = currentLine + currentWord;
                if (font.stringWidth(currentLine + currentWord) < textWidth - 4) {
                    currentLine = tempLine;
                    currentWord = new String();
                } else {
                    linesVec.addElement(currentLine);
                    currentLine = new String();
                    currentLine = currentLine + currentWord;
                    currentWord = new String();
                }
                if (chars[i] == '|') {
                    linesVec.addElement(currentLine);
                    currentLine = new String();
                }
            }
        }
        // The last word has no separator after it, so it is placed here; empty text gives a single
        // empty line.
        if (font.stringWidth(currentLine + currentWord) < textWidth - 4) {
            linesVec.addElement(currentLine + currentWord);
        } else {
            linesVec.addElement(currentLine);
            linesVec.addElement(currentWord);
        }
        lines = new String[linesVec.size()];
        linesVec.copyInto(lines);
    }

    /**
     * Only the lines are released; paint and scrolling read lines and would fail after this.
     */
    public void clear() {
        for (int i = 0; i < lines.length; i++) {
            lines[i] = null;
        }
        lines = null;
        System.gc();
    }
}
