/*
 * Plays a horizontal strip of equal-width frames from one image as a map entity. The caller passes
 * the current time to advance, which moves the frame index by the loop mode once frameDelay
 * milliseconds have passed, and calls paint to draw that frame clipped to the entity's box.
 * pauseFor holds the current frame for a while, and setPlaying starts or stops advancing. The save
 * methods read and write no bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lightweight sprite-sheet playback helper.
 */
public class AnimatedSprite
        extends Entity
{

    private Image sprite;

    private int frame;

    private int frameDelay;

    private int columns;

    private int row;

    /**
     * 0 wraps to the first frame, 1 runs back and forth, 2 never advances, 3 clears playing once
     * the index has passed the last frame.
     */
    private int loopMode;

    private long lastFrameTime;

    private int frameCount;

    private boolean playing;

    private int direction;

    private int pauseTime;

    /**
     * Creates a new sprite animator.
     */
    public AnimatedSprite(StrategyGame game, Image sprite, int left, int top, int row,
                          int columns, int frameDelay, int mode)
    {

        // Frame width is the sheet width split into row * columns frames; for example, a 192-pixel
        // sheet with row 2 and columns 4 gives 24-pixel frames.
        super(left, top, sprite.getWidth() / (row * columns), sprite.getHeight());
        this.game = game;
        this.sprite    =sprite;
        frameCount     =columns;
        this.row       =row;
        this.frameDelay=frameDelay;
        loopMode       =mode;
        frame          =0;
        direction      =1;
        playing=false;
        pauseTime      =0;
        lastFrameTime  =System.currentTimeMillis();
    }

    /**
     * Delays the next frame advance by {@code delay} milliseconds.
     */
    public void pauseFor(int delay)
    {
        pauseTime=delay;
    }

    public boolean isPlaying()
    {
        return playing;
    }

    /**
     * Starts or resumes playback when {@code value} is {@code true}.
     */
    public void setPlaying(boolean value)
    {
        playing=value;
    }

    /**
     * Advances the animation based on the supplied timestamp.
     */
    public boolean advance(long now)
    {
        // The pause is measured from the last frame change, and advance still reports true while
        // holding.
        if ((pauseTime > 0) && ((now - lastFrameTime) < pauseTime))
            return true;

        pauseTime=0;

        // Returns false when the animation is stopped or in static mode, with no change to the
        // frame.
        if (!playing || (loopMode == 2))
            return false;

        if ((now - lastFrameTime) > frameDelay)
        {
            lastFrameTime=now;
            // This check runs before the index moves, so mode 3 clears playing one tick after the
            // index has gone past the last frame.
            if ((loopMode == 3) && (frame == frameCount))
                playing=false;

            frame+=direction;
            if (frame > (frameCount - 1))
            {
                // In ping-pong mode the index goes back to the last frame and then counts down;
                // mode 3 has no case here, so the index stays past the end.
                switch (loopMode)
                {
                    case 0:
                        frame=0;
                        break;
                    case 1:
                        direction=-1;
                        frame     =frame - 1;
                        break;
                }
            }
            else if (frame < 0)
            {
                if (loopMode == 1)
                {
                    direction=1;
                    frame     =frame + 1;
                }
                else
                {
                    // Outside ping-pong mode an index below zero jumps to the last frame of the
                    // whole strip, row * frameCount - 1.
                    frame=(row * frameCount) - 1;
                }
            }
        }
        return true;
    }

    /** Draws the current animation frame. */
    public void paint(Graphics surface)
    {
        if (game.map.overlapsView(this))
        {
            // Marks its own box dirty each paint while it is in view.
            game.map.markDirty(left, top, width, height);

            if (((columns * frameCount) + frame) < (row * frameCount))
            {


                surface.setClip(left - game.map.viewX, top - game.map.viewY, width, height);
                // The sheet is shifted left by index * width, so only the current frame lands in
                // the clip; for example, with width 24 and index 3, the sheet starts 72 pixels
                // left of the box.
                surface.drawImage(sprite,
                        left - (width * ((columns * frameCount) + frame)) -
                                game.map.viewX, top - game.map.viewY, Graphics.TOP | Graphics.LEFT);

                surface.setClip(0, 0, game.canvas.getWidth(), game.canvas.getHeight());
            }
        }
    }

    @Override
    public int readData(byte[] raw, int offset)
    {
        // Consumes no bytes, so the next entity is read from the same offset.
        return offset;
    }

    @Override
    public int writeData(ByteArrayOutputStream buffer, int offset)
    {
        return offset;
    }

    @Override
    public int readExtras(byte[] raw, int offset)
    {
        return offset;
    }
}
