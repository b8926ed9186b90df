/*
 * Moves a sprite from Assets.shotImages one 2-unit step in one of 8 directions each time its step
 * delay has passed, spending lifetime as it goes, and hides it once the map refuses the next step
 * or the lifetime is used up. paint draws only the frame for the sprite's direction, clipped to
 * its own rectangle, and reports that rectangle to the map as dirty. The data read/write methods
 * read or write nothing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

public class Actor extends Entity {

    private int kind;
    private int direction;
    private int lifetime;
    private int stepDelay;
    public Entity anchor;
    private long lastStepTime;

    public Actor(StrategyGame game, Entity anchor, int kind,
            int left, int top, int direction) {
        super(left, top, 0, 0);
        super.game = game;
        this.anchor = anchor;
        this.kind = kind;
        this.left = left;
        this.top = top;
        this.direction = direction;
        // The image holds 8 equal frames side by side, one per direction.
        this.width = Assets.shotImages[kind].getWidth() / 8;
        this.height = Assets.shotImages[kind].getHeight();
        // Only kinds 0 and 1 get values here; any other kind keeps zero hit points, delay and
        // lifetime, so its first update fails the lifetime check and hides it.
        switch (kind) {
            case 0: {
                hitPoints = 7;
                stepDelay = 5;
                lifetime = 50;
                break;
            }
            case 1: {
                hitPoints = 15;
                stepDelay = 40;
                lifetime = 70;
                break;
            }
        }
    }

    public void update(long gameTime) {
        // The gap must strictly exceed stepDelay, so kind 1 (delay 40, lifetime 70) moves at most
        // once per 41 time units, for 35 steps or 70 units in all.
        if (gameTime - lastStepTime > stepDelay) {
            lastStepTime = gameTime;
            // Probes where the step ends, 2 units ahead, and spends 2 lifetime per step; kind 0
            // (lifetime 50) travels at most 25 steps.
            if (super.game.map.canPlaceRect(this, super.game.map.directionDx(direction) * 2,
                    super.game.map.directionDy(direction) * 2, false) && lifetime > 0) {
                left += super.game.map.directionDx(direction) * 2;
                top += super.game.map.directionDy(direction) * 2;
                lifetime -= 2;
            } else {
                // A blocked step and an empty lifetime end the same way; the sprite stays where it
                // is and only its visibility changes.
                super.visible = false;
            }
        }
    }

    public void paint(Graphics g) {
        if (super.game.map.overlapsView(this)) {
            // The clip limits drawing to one frame's rectangle in view coordinates, so the rest of
            // the strip is cut off.
            Assets.clipRect(g,
                    left - super.game.map.viewX,
                    top - super.game.map.viewY, width, height);
            g.drawImage(Assets.shotImages[kind],
                    left - super.game.map.viewX - direction * width,
                    top - super.game.map.viewY, Graphics.TOP | Graphics.LEFT);
            super.game.map.markDirty(left, top, width, height);
            // The clip goes back to the full canvas, so later drawing is not cut to this sprite's
            // rectangle.
            g.setClip(0, 0, super.game.canvas.getWidth(), super.game.canvas.getHeight());
        }
    }

    public void setPlaying(boolean playing) {
    }

    /**
     * Each of these returns the offset unchanged, so callers carry on at the same position.
     */
    public int readData(byte[] data, int offset) {
        return offset;
    }

    public int readExtras(byte[] data, int offset) {
        return offset;
    }

    public int writeData(ByteArrayOutputStream buffer, int offset) {
        return offset;
    }
}
