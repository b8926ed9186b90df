/*
 * Full-screen canvas that passes paint, key-press and key-release events to the StrategyGame given
 * through setController, which must be called before any of these events arrives.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends FullCanvas implements ControllerAware {

    private StrategyGame game;

    public void paint(Graphics g) {
        game.paint(g);
    }

    public void keyPressed(int keyCode) {
        game.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        game.keyReleased(keyCode);
    }

    public void setController(StrategyGame game) {
        this.game = game;
    }
}
