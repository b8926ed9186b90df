/*
 * Passes every paint, key-press and key-release callback straight to the StrategyGame given
 * through setController, so drawing and input handling all happen in the game.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that forwards painting and key events to the game.
 */
public class GameCanvas extends Canvas implements ControllerAware {

    /**
     * Null until setController runs, so a paint or key callback before that throws
     * NullPointerException.
     */
    private StrategyGame game;

    public void paint(Graphics g) {
        game.paint(g);
    }

    public void keyPressed(int key) {
        game.keyPressed(key);
    }

    public void keyReleased(int key) {
        game.keyReleased(key);
    }

    public void setController(StrategyGame game) {
        this.game = game;
    }
}
