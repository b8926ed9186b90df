/*
 * Runs a tile-based real-time strategy game on a MIDP canvas. After start(), a background thread
 * loops in run(), lets two pathfinders work during play and, about every 25 ms, calls update() for
 * game logic and then paint() through a synchronous repaint. The game moves through the states
 * held in gameState, with a menu and modal TextPanel dialogs layered on top. Key events set
 * direction bits in pendingCommands, which update() turns into cursor moves and map scrolling.
 * Level objects live in separate Vectors by side and kind; loadLevel or loadGame fills them,
 * update() advances and collides them, paint() draws them in a fixed order and saveGame writes
 * them out.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calravik.CalraVikMIDlet;

/**
 * This is main class that implements gaming graphic area
 * and controls whole gaming process.
 */

public class StrategyGame implements Runnable {
    private CalraVikMIDlet midlet;
    public Canvas canvas; //game area
    private Thread thread;
    public Menu menu; //main menu
    private boolean menuOpen; //is menu displayed
    /**
     * While this is non-null, paint draws the panel and stops there, and update only passes held
     * up/down keys to it, so gameplay is frozen until FIRE closes it.
     */
    private TextPanel dialog; //current open dialog
    public TileMap map; //playing area
    /**
     * Player units from typeIds 101 to 104; paint casts each entry to Walker and update casts it
     * to Hunter, so every element must be both.
     */
    public Vector units;
    /**
     * Hostile walkers of typeId 100; paint casts them to Walker and update casts them to Wanderer.
     */
    public Vector tanks;
    public Vector buildings; //own buildings
    public Vector enemyBuildings; //hostile buildings
    /**
     * Objects of typeId 5; they are drawn first, saved first, and are the only targets that typeId
     * 104 units look for under the cursor.
     */
    public Vector mines;
    /**
     * Projectiles aimed at the player side; resolveCollisions tests them only against units and
     * own buildings, while shots are tested only against tanks and enemyBuildings.
     */
    public Vector enemyShots;
    public Vector shots;
    /**
     * AnimatedSprite effects; update removes each one once it stops playing.
     */
    public Vector explosions;
    public ActionBar infoBar;
    public Pathfinder tankPathfinder;
    public Pathfinder unitPathfinder;
    /**
     * Strings read from game.txt and used by position, for example 14 for the loading text and 20
     * and 21 for the action labels in message boxes.
     */
    public String[] texts;
    private int pendingCommands; //command bits: 1=left, 2=right, 4=up, 8=down
    /**
     * Time of the last logic update and repaint in run(), used to space frames more than 25 ms
     * apart.
     */
    private long lastFrameTime;
    /**
     * Time of the last once-per-second music volume refresh in update().
     */
    private long lastTickTime;
    /**
     * Time of the last gameplay pass; update skips the pass unless more than 10 ms have gone by.
     */
    private long lastRefreshTime;
    
    /**
     * Used to centre the cursor image on cursorX/cursorY and to size the area marked dirty before
     * the cursor moves.
     */
    private int cursorWidth = 15;
    private int cursorHeight = 11;
    
    /**
     * When true, paint shows the map overview panel in place of the ActionBar and the cursor moves
     * a fixed 30 px per step.
     */
    private boolean infoBarVisible;
    private boolean effectsEnabled;
    private boolean musicEnabled;
    private boolean vibrationEnabled;
    
    private int gameState; //-1=menu, 0=splash, 1=loading, 2=play, 3=paused, 4=game over
    /**
     * State that update applies once stateTimer has run for more than 2 s; -1 means nothing is
     * queued.
     */
    private int nextState;
    /**
     * Time at which a delayed change was scheduled; 0 means no change is pending, and level
     * advance waits for it to be 0.
     */
    private long stateTimer;
    /**
     * Number of levels in the current world, read as the squad count of its map; levelIndex above
     * it moves play to the next world.
     */
    private int mapCount;
    private int worldIndex;
    private int levelIndex;
    private String briefingTitle;
    private String briefingText;
    /**
     * Set when the level is won; update loads the next level once the timer is clear and the win
     * message has gone.
     */
    private boolean levelComplete;
    
    private String messageText; //message bar string
    private boolean messageVisible; //is message bar displayed
    private boolean messageStays; //is message constant on screen
    /**
     * Action id held back while a confirmation message waits for a soft key.
     */
    private int savedSelection;
    private long messageStartTime; //time when message bar was first displayed
                                   //used for timeout for hiding message bar
    private boolean briefingShown; //set to true when briefing is displayed
    
    private int scrollX; //scrolling position in x in map pixels
    private int scrollY; //scrolling position in y in map pixels
    private int cursorX; //cursor position in x in map pixels
    private int cursorY; //cursor position in y in map pixels
    private int scrollDistance; //number of pixel traveled since cursor was moved
    private int scrollSpeed; //calculated scrolling speed from user distance travel
    /**
     * A typeId below 100 means the object is handled as a Building, and anything else as a Walker;
     * every method here follows this split.
     */
    private Entity selectedObject; //currently active game object

    /**
     * Saved as two bytes, so only values from 0 to 65535 survive a save and load.
     */
    public int money; //current number of moneys
    private int[] cheatBuffer = new int[5]; //last pressed keys for cheat detection
    
    private Image splashImage;
    /**
     * Background colour behind the splash image; it stays 0 unless the splash image loads.
     */
    private int splashColor;
    
    /**
     * Builds only the empty state. The info bar, menu and thread come from start(), so no level
     * method may run before start() has finished.
     */
    public StrategyGame(CalraVikMIDlet parent) {
        midlet = parent;
        canvas = midlet.canvas;
        gameState = -1;
        nextState = -1;
        pendingCommands = 0;
        infoBarVisible = false;
        selectedObject = null;
        scrollDistance = 0;
        scrollSpeed = 0;
        splashImage = null;
        stateTimer = 0;
        lastTickTime = 0;
        messageStartTime = 0;
        messageVisible = false;
        messageText = "";
        briefingShown = false;
        menuOpen = false;
        map = null;
        units = new Vector();
        tanks = new Vector();
        buildings = new Vector();
        enemyBuildings = new Vector();
        mines = new Vector();
        enemyShots = new Vector();
        shots = new Vector();
        explosions = new Vector();
        levelComplete = false;
        effectsEnabled = true;
        musicEnabled = true;
        vibrationEnabled = true;
        Assets.init(midlet.getClass());
        texts = Assets.readStrings("game.txt");
    }
    
    /**
     * Drops every object of the current level and both pathfinders, and clears the selection and
     * info bar. infoBar must already exist, so this works only after start(). While map is still
     * null, only the lists are emptied.
     */
    private void clearLevel() {
        if (map != null) map.unload(true);
        units.removeAllElements();
        tanks.removeAllElements();
        buildings.removeAllElements();
        enemyBuildings.removeAllElements();
        mines.removeAllElements();
        shots.removeAllElements();
        enemyShots.removeAllElements();
        explosions.removeAllElements();
        // The two pathfinders are always created and cleared together, so testing one covers both.
        if (tankPathfinder != null) {
            tankPathfinder.dispose();
            unitPathfinder.dispose();
        }
        tankPathfinder = null;
        unitPathfinder = null;
        selectedObject = null;
        infoBar.setUnit(null);
        System.gc();
    }
    
    /**
     * Creates the single TileMap on first use and afterwards reuses it, clearing the level through
     * clearLevel. Each level then gets new pathfinders for tanks and units.
     */
    private void prepareMap() {
        if (map != null)
            clearLevel();
        else {
            // Screens taller than 80 px get cells of 5, smaller ones 3. The map view is the canvas
            // minus the 18 px strip that start() gives the ActionBar.
            int cellSize = canvas.getHeight() > 80 ? 5 : 3;
            map = new TileMap(this, midlet.canvas.getWidth(), midlet.canvas.getHeight() - 18, cellSize, cellSize);
        }
        tankPathfinder = new Pathfinder(map, 1000);
        unitPathfinder = new Pathfinder(map, 1000);
    }
    
    /**
     * Shows the loading screen, rebuilds the map from the world's resources, then files the chosen
     * level's objects into the game lists. It ends in play state with the level name shown as a
     * timed message.
     */
    private void loadLevel(int worldIndex, int levelIndex) {
        byte[] data;
        // Setting state 1 and forcing a repaint puts the loading text on screen before the
        // blocking resource reads start.
        gameState = 1;
        canvas.repaint();
        canvas.serviceRepaints();
        clearLevel();
        prepareMap();

        // Terrain and name strings come from resources numbered by worldIndex; for example, world
        // 2 reads map_2.tae and map_2.txt.
        data = Assets.readResource("map_" + worldIndex + ".tae");
        map.readMap(data, 0);
        map.applyNames(new String(Assets.readResource("map_" + worldIndex + ".txt")));

        // Each squad in the map data is one level of this world, and the count decides when
        // update() moves on to the next world.
        mapCount = map.getSquadCount();
        data = null;
        System.gc();

        //get briefing, start position and units
        Squad definition = map.getSquad(levelIndex);
        // The level's squad record gives the starting money through its index field and the
        // briefing title and text through its name and label.
        money = definition.index;
        briefingTitle = definition.name;
        briefingText = definition.label;
        // Members are read from last to first, and each typeId decides which list the object
        // joins; ids not listed are skipped.
        for (int i = definition.getMemberCount()-1; i >= 0; i--) {
            Entity object = definition.getMember(i);
            switch (object.typeId) {
                // The typeId 0 object also sets the starting cursor and view, then falls through
                // with no break, so it is filed as a building too.
                case 0:
                    cursorX = object.left;
                    cursorY = object.top;
                    // The view starts at the cursor and is clamped to stay at least half a view
                    // short of the far edge. For example, pixelWidth 400, viewWidth 128 and start
                    // x 380 give scrollX 335.
                    scrollX = cursorX;
                    scrollY = cursorY;
                    // check if not outside of bounds
                    if (scrollX > map.pixelWidth - (map.viewWidth / 2))
                        scrollX = map.pixelWidth - (map.viewWidth / 2) - 1;
                    if (scrollY > map.pixelHeight - (map.viewHeight / 2))
                        scrollY = map.pixelHeight - (map.viewHeight / 2) - 1;
                    map.scrollTo(scrollX, scrollY);
                case 1:
                case 2:
                case 4:
                case 6:
                case 7:
                    // Only hostile objects go to enemyBuildings; all others with these ids, the
                    // typeId 0 one included, count as own buildings.
                    if (((Building)object).hostile)
                        enemyBuildings.addElement(object);
                    else
                        buildings.addElement(object);
                    break;
                case 5:
                    mines.addElement(object);
                    break;
                case 100:
                    tanks.addElement(object);
                    break;
                case 101:
                case 102:
                case 103:
                case 104:
                    units.addElement(object);
                    break;
                default:
                    break;
            }
        }
        //reveal the areas around units
        for (int i = units.size() - 1; i >= 0; i--) {
            // Each unit uncovers a fixed radius of 2 around its position.
            Entity object = (Walker)units.elementAt(i);
            map.revealArea(object.left, object.top, 2);
        }
        //reveal the areas around own buildings
        for (int i = buildings.size() - 1; i >= 0; i--) {
            Entity object = (Building)buildings.elementAt(i);
            // The revealed area grows with building size: a building two cells wide reveals 4,
            // units always 2.
            map.revealArea(object.left, object.top, (object.width/Assets.cellWidth)*2);
            // Building cells are marked occupied by passing false; the same call with true frees
            // them when the building is destroyed.
            map.setRectOccupied(object, false);
        }
        for (int i = enemyBuildings.size() - 1; i >= 0; i--) {
            Building object = (Building)enemyBuildings.elementAt(i);
            map.setRectOccupied(object, false);
        }
        //prepare walls
        updateConnections(buildings);
        // Wall pieces get frames that match their neighbours. Each side is handled in its own
        // call, so pieces never join across sides.
        updateConnections(enemyBuildings);

        map.unload(false);
        gameState = 2;

        levelComplete = false;
        // Clearing this flag lets update() open the briefing dialog once the level-name message
        // has timed out.
        briefingShown = false; //flag to show briefing
        pendingCommands = 0;
        showMessage(definition.name, false);
    }
    
    /**
     * Sets a direction bit; any change in held directions restarts scroll acceleration from zero.
     */
    private void addCommand(int newCommand) {
        pendingCommands = pendingCommands | newCommand;
        scrollDistance = 0;
        scrollSpeed = 0;
    }
    
    /**
     * Clears a bit with XOR only when it is set, because XOR on a clear bit would set it. For
     * example, pending 5 (left and up) minus 4 leaves 1. Acceleration resets only when a bit was
     * really cleared.
     */
    private void removeCommand(int removedCommand) {
        if ((pendingCommands & removedCommand) > 0) {
            pendingCommands = pendingCommands ^ removedCommand;
            scrollDistance = 0;
            scrollSpeed = 0;
        }
    }
    
    /**
     * Draws a centred, red-framed box with shadowed white text. With hasActions it also puts
     * texts[21] at the bottom left and texts[20] at the bottom right, and widens the box so both
     * fit.
     */
    public void drawMessage(Graphics g, String aMessage, boolean hasActions) {
        Font font;
        int dlgWidth, dlgHeight, x, y;
        font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
        // The width is the message width, or with actions at least the two labels plus 5 px. For
        // example, a 40 px message with 60 px of labels gives 65, then 81 after the 16 px border.
        dlgWidth = hasActions && font.stringWidth(aMessage) < font.stringWidth(texts[20]+texts[21])+5 ? font.stringWidth(texts[20]+texts[21])+5 : font.stringWidth(aMessage);
        dlgWidth += 16; //2x8 border
        // box height
        dlgHeight = font.getHeight() + (hasActions ? 25 : 10);
        x = (canvas.getWidth() - dlgWidth) / 2;
        y = (canvas.getHeight() - dlgHeight) / 2 - 8;
            //draw box around text
            TextPanel.drawFrame(g, x, y, dlgWidth, dlgHeight, 0xCB0000);
            g.setFont(font);
            g.setColor(0x000000);
            // Each string is drawn first in black 1 px down and right, then in its own colour on
            // top, which gives a drop shadow.
            g.drawString(aMessage, x + 10, y + 7, Graphics.LEFT|Graphics.TOP);
            g.setColor(0xffffff);
            g.drawString(aMessage, x + 9, y + 6, Graphics.LEFT|Graphics.TOP);
            //draw actions
            if (hasActions) {
                g.setColor(0x000000);
                g.drawString(texts[21], x + 7, y + dlgHeight - (font.getHeight() + 3), Graphics.LEFT|Graphics.TOP);
                g.drawString(texts[20], x + dlgWidth - font.stringWidth(texts[20]) - 4, y + dlgHeight - (font.getHeight() + 3), Graphics.LEFT|Graphics.TOP);
                g.setColor(0xfecb32);
                g.drawString(texts[21], x + 6, y + dlgHeight - (font.getHeight() + 4), Graphics.LEFT|Graphics.TOP);
                g.drawString(texts[20], x + dlgWidth - font.stringWidth(texts[20]) - 5, y + dlgHeight - (font.getHeight() + 4), Graphics.LEFT|Graphics.TOP);
            }
    }
    
    /**
     * Clears the screen to black and readies the frame assets. It draws the logo centred when no
     * menu is open, or near the top when the menu is open, in which case the Assets.minimap image
     * also goes at the top right if present.
     */
    public void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        Assets.prepareFrame();
        if (menuOpen) {
            if (Assets.minimap != null)
                g.drawImage(Assets.minimap, canvas.getWidth() - Assets.minimap.getWidth(), 0, Graphics.LEFT|Graphics.TOP);
        }
        if (!menuOpen)
            g.drawImage(Assets.logo, (canvas.getWidth() - Assets.logo.getWidth()) / 2, (canvas.getHeight() - Assets.logo.getHeight()) / 2, Graphics.LEFT|Graphics.TOP);
        else
            g.drawImage(Assets.logo, (canvas.getWidth() - Assets.logo.getWidth()) / 2, 2, Graphics.LEFT|Graphics.TOP);
    }
    
    /**
     * Draws according to state. State 0 shows only the splash and progress bar. Next come the menu
     * and any dialog, and a dialog ends the frame. State 1 adds the loading text, and states 2 and
     * 4 draw the map scene unless the menu covers it.
     */
    public void paint(Graphics g) {
        //display loading phase
        if (gameState == 0) {
            // The bar is the canvas width minus 10, split over 12 load stages. Stage 12 is forced
            // to full width because the rounded-up step would overshoot: 118 px gives 10 px per
            // stage, which is 120 at stage 12.
            int percent = canvas.getWidth() - 10;
            int width = (percent/12+1) * Assets.loadStage;
            if (12 == Assets.loadStage) width = percent;
            
            //clear and show splash screen
            g.setColor(splashColor);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            if (splashImage != null)
                g.drawImage(splashImage, (canvas.getWidth() - splashImage.getWidth()) / 2, (canvas.getHeight() - splashImage.getHeight()) / 2, Graphics.LEFT|Graphics.TOP);
            else if (Assets.loadStage > 3)
                drawBackground(g);

            g.setColor(0x980000);
            g.fillRect(6, canvas.getHeight() - 15, percent, 2);
            g.setColor(0xff0000);
            g.drawRect(5, canvas.getHeight() - 16, percent, 3);
            g.fillRect(6, canvas.getHeight() - 15, width, 2);

            return;
        }
        if (menuOpen) {
            drawBackground(g);
            if (dialog == null)
                menu.paint(g);
        }
        //display dialog
        if (dialog != null) {
            dialog.paint(g);
            return;
        }
        //display message bar
        if (menuOpen && messageVisible && messageText != "") {
            // Messages shown over the menu, such as the save confirmation, are drawn here; during
            // play they are drawn later, above the scene.
            drawMessage(g, messageText, messageStays);
        }
        if (gameState == 1) {
            //display loading text
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(font);
            g.setColor(0x000000);
            g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            g.setColor(0xffff00);
            g.drawString(texts[14], (canvas.getWidth() - font.stringWidth(texts[14])) / 2, (canvas.getHeight() - font.getHeight()) / 2, Graphics.LEFT|Graphics.TOP);
        }
        
        if (gameState == 2 || gameState == 4) { //play
            if (menuOpen) return;
            if ((map.pixelWidth < canvas.getWidth()) || (map.pixelHeight < canvas.getHeight())) {
                //clear map background
                g.setColor(0);
                g.fillRect(map.pixelWidth, 0, canvas.getWidth() - map.pixelWidth, canvas.getHeight());
                g.fillRect(0, map.pixelHeight, canvas.getWidth(), canvas.getHeight() - map.pixelHeight);
            }
            //render elements, order must be maintained
            map.drawView(g, 0, 0); //create background terrain
            for (int i = mines.size() - 1; i >= 0; i--) { //draw mines
            ((Building)mines.elementAt(i)).paint(g);
            }
            for (int i = enemyBuildings.size() - 1; i >= 0; i--) { //draw hostile buildings
            ((Building)enemyBuildings.elementAt(i)).paint(g);
            }
            for (int i = tanks.size() - 1; i >= 0; i--) { //draw tanks
                ((Walker)tanks.elementAt(i)).paint(g);
            }
            for (int i = shots.size() - 1; i >= 0; i--) { //draw shots
                ((Actor)shots.elementAt(i)).paint(g);
            }
            for (int i = enemyShots.size() - 1; i >= 0; i--) { //draw enemy shots
                ((Actor)enemyShots.elementAt(i)).paint(g);
            }
            for (int i = explosions.size() - 1; i >= 0; i--) { //draw explosions
                ((AnimatedSprite)explosions.elementAt(i)).paint(g);
            }
            for (int i = buildings.size() - 1; i >= 0; i--) { //draw own buildings
                ((Building)buildings.elementAt(i)).paint(g);
            }
            for (int i = units.size() - 1; i >= 0; i--) { //draw units
                ((Walker)units.elementAt(i)).paint(g);
            }
            //draw selected object
            if (selectedObject != null) {
                // The selected object is painted again after all lists so that it appears above
                // any object overlapping it.
                if (selectedObject.typeId < 100)
                    ((Building)selectedObject).paint(g);
                else
                    ((Walker)selectedObject).paint(g);
            }
            
            // The cursor is drawn after the fog, so the fog never paints over it.
            map.drawFog(g);
            
            //draw cursor
            g.drawImage(Assets.cursorImage, cursorX - map.viewX - cursorWidth / 2, cursorY - map.viewY - cursorHeight / 2, Graphics.LEFT|Graphics.TOP);
            //draw proposed area if object is being built
            if (selectedObject != null && selectedObject.typeId == 0 && !((Building)selectedObject).busy && ((Building)selectedObject).child != null) {
                // A placement preview shows only while the selected typeId 0 building is idle and
                // holds a child to place. It is outlined white where map.isWalkable accepts the
                // area and red elsewhere.
                Entity child = ((Building)selectedObject).child;
                //draw proposed placed object
                if (map.isWalkable(child)) {
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0xff0000);
                }
                g.drawRect(child.left - map.viewX, child.top - map.viewY, child.width - 1, child.height - 1);
                // Diagonal hatching is drawn in 5 px steps, one pair of lines per step; a child 10
                // px wide gets 2 pairs.
                for (int i=0; i < child.width / 5; i++) {
                    g.drawLine((i*5)+child.left-map.viewX, child.height-1+child.top-map.viewY, child.width - 1+child.left-map.viewX, (i*5)+child.top-map.viewY);
                    g.drawLine(0+child.left-map.viewX, (i*5)+child.top-map.viewY, (i*5)+child.left-map.viewX, child.top-map.viewY);
                }
            }
            
            //control panel
            if (infoBarVisible) {
                // With the panel turned on, the ActionBar is replaced by a red panel 15 px taller
                // than the drawn map, placed at the bottom of the screen.
                int x, y;
                x = 0;
                // The tile panel sits at the bottom of the screen and is 15 pixels taller than the
                // minimap it holds.
                y = canvas.getHeight() - (map.getDrawHeight() + 15);
                //command bar background
                g.setColor(0x980000);
                g.fillRect(x, y, canvas.getWidth(), map.getDrawHeight() + 15);
                    g.setColor(0xff0000);
                    g.drawLine(x+6, y+3, x+6, canvas.getHeight()-3);
                    g.drawLine(canvas.getWidth()-6, y+3, canvas.getWidth()-6, canvas.getHeight()-3);
                    g.drawLine(x+3, y+6, canvas.getWidth()-3, y+6);
                // Centres the drawn map in the panel; for example, canvas width 128 and draw width
                // 60 put it at x 34.
                int tileX = x+(canvas.getWidth() - map.getDrawWidth()) / 2;
                map.drawMap(g, tileX, y + 10);
            } else infoBar.paint(g);
            
            if (messageVisible) {
                drawMessage(g, messageText, messageStays);
            }
        }
    }
    
    
    /**
     * Keys are ignored outside play and game over unless the menu is open. Directions move the
     * menu when no dialog is open, and they always update pendingCommands. FIRE closes a dialog,
     * runs the chosen menu item or selects on the map. The steps after the first switch run only
     * while the menu is closed.
     */
    public void keyPressed(int keyCode) {
        int dlgWidth;
        int dlgHeight;
        if (!menuOpen)
            if (gameState != 2 && gameState != 4)
                return;
        
        // Pressing one direction first drops its opposite, so left and right, or up and down, are
        // never pending together.
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.DOWN:
                if (menuOpen) {
                    if (dialog == null)
                        menu.moveDown();
                }
                removeCommand(4);
                addCommand(8);
                break;
            case Canvas.UP:
                if (menuOpen) {
                    if (dialog == null)
                        menu.moveUp();
                }
                removeCommand(8);
                addCommand(4);
                break;
            case Canvas.RIGHT:
                if (menuOpen) {
                    if (dialog == null) {
                        // RIGHT and LEFT act on the selected menu item, then read the sound
                        // options back from the menu, because that item may be one of the option
                        // toggles.
                        menu.pressSelected();
                        syncSoundOptions(true);
                    }
                }
                removeCommand(1);
                addCommand(2);
                break;
            case Canvas.LEFT:
                if (menuOpen) {
                    if (dialog == null) {
                        menu.releaseSelected();
                        syncSoundOptions(true);
                    }
                }
                removeCommand(2);
                addCommand(1);
                break;
            case Canvas.FIRE:
                if (dialog != null) {
                    // Closing a dialog during play marks the whole view dirty so the map repaints
                    // where the dialog was. The return also keeps this FIRE away from selection
                    // and the cheat buffer.
                    dialog.clear();
                    dialog = null;
                    if (gameState == 2)
                        map.markDirty(map.viewX, map.viewY, map.viewWidth, map.viewHeight);
                    return;
                } else if (menuOpen) {
                    // Menu items are identified by comparing their label with entries of
                    // menu.labels, so the item labels and the label table must stay in step.
                    if (menu.items[menu.selectedIndex].label.equals(menu.labels[4])) { //quit
                        midlet.notifyDestroyed();
                    } else if (menu.items[menu.selectedIndex].label.equals(menu.labels[0])) { //new game
                        // New game frees the menu and spare assets before loading world 1, level
                        // 1.
                        menuOpen = false;
                        menu.dispose();
                        menu = null;
                        System.gc();
                        Assets.releaseResources();
                        levelIndex = 1;
                        worldIndex = 1;
                        loadLevel(worldIndex, levelIndex);
                    } else if (menu.items[menu.selectedIndex].label.equals(menu.labels[5])) { //resume
                        menuOpen = false;
                        menu.dispose();
                        menu = null;
                        System.gc();
                        Assets.releaseResources();
                        // Resume returns to play with the whole view repainted and no direction
                        // held, since menu navigation also set direction bits that would otherwise
                        // scroll the map.
                        map.markDirty(map.viewX, map.viewY, map.viewWidth, map.viewHeight);
                        gameState = 2;
                        pendingCommands = 0;
                    } else if (menu.items[menu.selectedIndex].label.equals(menu.labels[6])) { //about
                        dlgWidth = canvas.getWidth() - 20;
                        dlgHeight = canvas.getHeight() - 24;
                        dialog = new TextPanel(this, menu.labels[6], "(c)2004 Alex Sample||" + menu.labels[12], 5, 24, dlgWidth, dlgHeight, -1, 0xFFFFFF, 1);
                    } else if (menu.items[menu.selectedIndex].label.equals(menu.labels[7])) {
                        dlgWidth = canvas.getWidth() - 20;
                        dlgHeight = canvas.getHeight() - 24;
                        dialog = new TextPanel(this, menu.labels[7], menu.labels[13], 5, 24, dlgWidth, dlgHeight, -1, 0xFFFFFF, 1);
                    } else if (menu.items[menu.selectedIndex].label.equals(menu.labels[8])) {
                        // This item ends the current game: it frees the level, sets the menu state
                        // and rebuilds the menu items with false.
                        gameState = -1;
                        clearLevel();
                        menu.rebuildItems(false);
                    } else if (menu.items[menu.selectedIndex].label.equals(menu.labels[9])) { //save game
                        // Assets are released before saving and prepared again afterwards. The
                        // confirmation stays visible over the menu through paint's menu branch.
                        Assets.releaseResources();
                        saveGame();
                        showMessage(texts[17], false);
                        Assets.prepareFrame();
                    } else if (menu.items[menu.selectedIndex].label.equals(menu.labels[10])) { //load game
                        menuOpen = false;
                        menu.dispose();
                        menu = null;
                        System.gc();
                        Assets.releaseResources();
                        // loadGame sets play state itself. The return skips the cheat, game-over
                        // and soft-key handling below, and briefingShown keeps the level briefing
                        // from appearing.
                        loadGame();
                        briefingShown = true; //do not display briefing
                        return;
                    }
                } else {
                    // With no menu or dialog open, FIRE selects or deselects whatever is under the
                    // cursor.
                    handleSelection();
                }
                break;
            default:
                break;
        }
        if (menuOpen) return;

        // Every key that gets this far, including the direction and FIRE keys handled above, is
        // pushed into the cheat buffer.
        checkCheatCode(keyCode);

        // In game over, any key returns to a new main menu and clears the level and any message.
        if (gameState == 4) {
            gameState = -1;
            clearLevel();
            Assets.prepareFrame();
            menu = new Menu(this, 5, Assets.logo.getHeight() + 4 , 90, canvas.getHeight() - (Assets.logo.getHeight() + 4) - 2, false);
            menuOpen = true;
            messageVisible = false;
            messageStartTime = 0;
            messageText = "";
            return;
        }

        switch (keyCode) {
            //soft keys: confirm waiting order or open the in-game menu
            case -7:
            case -6:
            case 21:
            case 22:
            case 23:
                // While a confirmation message is up, only key codes -7 and 22 carry out the held
                // order at the cursor, and the other listed keys just dismiss it. With no such
                // message, any of these keys pauses the game and opens the in-game menu.
                if (messageVisible && messageStays) {
                    if (selectedObject != null && (keyCode == -7 || keyCode == 22)) {
                        if (selectedObject.typeId < 100)
                            ((Building)selectedObject).handleEvent(savedSelection, cursorX, cursorY);
                        else
                            ((Walker)selectedObject).command(savedSelection, cursorX, cursorY);
                    }
                    map.markDirty(map.viewX, map.viewY, map.viewWidth, map.viewHeight);
                } else {
                    // Pausing sets state 3, in which update() does no gameplay. This menu is built
                    // with true, unlike the start menu, and is given the current sound options.
                    gameState = 3;
                    if (dialog != null) {
                        dialog.clear();
                        dialog = null;
                        System.gc();
                    }
                    Assets.prepareFrame();
                    menu = new Menu(this, 5, Assets.logo.getHeight() + 4 , 90, canvas.getHeight() - (Assets.logo.getHeight() + 4) - 2, true);
                    syncSoundOptions(false);
                    menuOpen = true;
                }
                messageVisible = false;
                messageText = "";
                break;
            case Canvas.KEY_STAR:
                // Star calls setPlaying(false) on every object, the same call handleSelection uses
                // to deselect, and then clears the selection and info bar.
                for (int j = 0; j < units.size(); j++)
                    ((Entity)units.elementAt(j)).setPlaying(false);
                for (int j = 0; j < tanks.size(); j++)
                    ((Entity)tanks.elementAt(j)).setPlaying(false);
                for (int j = 0; j < buildings.size(); j++)
                    ((Entity)buildings.elementAt(j)).setPlaying(false);
                for (int j = 0; j < enemyBuildings.size(); j++) {
                    ((Entity)enemyBuildings.elementAt(j)).setPlaying(false);
                }
                map.markDirty(map.viewX, map.viewY, map.viewWidth, map.viewHeight);
                selectedObject = null;
                infoBar.setUnit(null);
                break;
            case Canvas.KEY_NUM0:
                // Key 0 toggles the overview panel; hiding it marks the view dirty so the map is
                // redrawn where the panel was. It also switches scrollMap between the fixed 30 px
                // step and the accelerating step.
                infoBarVisible = !infoBarVisible;
                if (!infoBarVisible) map.markDirty(map.viewX, map.viewY, map.viewWidth, map.viewHeight);
                break;
            case Canvas.KEY_NUM1:
                handleFire();
                break;
            case Canvas.KEY_NUM3:
                // Key 3 flips path display on every unit that reports it can show one.
                for (int j = units.size() - 1; j >= 0; j--) {
                    Walker testObj = (Walker)units.elementAt(j);
                    if (testObj.canShowPath()) {
                        testObj.showPath = !testObj.showPath;
                    }
                }
                break;
            case Canvas.KEY_NUM7:
                // Keys 7 and 9 step through the info bar actions. For a selected typeId 0
                // building, selectBuild is run again so the placement preview matches the new
                // choice.
                infoBar.selectPrevious();
                if (selectedObject != null && selectedObject.typeId == 0)
                    ((Building)selectedObject).selectBuild(infoBar.selectedItem(), cursorX, cursorY);
                break;
            case Canvas.KEY_NUM9:
                infoBar.selectNext();
                if (selectedObject != null && selectedObject.typeId == 0)
                    ((Building)selectedObject).selectBuild(infoBar.selectedItem(), cursorX, cursorY);
                break;
            default:
                break;
        }
    }
    
    /**
     * Releasing a direction clears its bit, which also resets acceleration. Releases are ignored
     * outside play unless the menu is open.
     */
    public void keyReleased(int keyCode) {
        if (gameState != 2 && !menuOpen)
            return;
        
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                removeCommand(4);
                break;
            case Canvas.LEFT:
                removeCommand(1);
                break;
            case Canvas.RIGHT:
                removeCommand(2);
                break;
            case Canvas.DOWN:
                removeCommand(8);
                break;
            default:
                break;
        }
    }
    
    /**
     * Returns the first own building of typeId 0, or null once none is left, for example after it
     * was destroyed.
     */
    public Building findHeadquarters() {
        Building object;
        for (int i = 0; i < buildings.size(); i++) {
            object = (Building)buildings.elementAt(i);
            if (object.typeId == 0)
                return object;
        }
        return null;
    }
    
    /**
     * A message marked immortal gets start time 0 and stays until a soft key or a new selection
     * removes it. Others record the current time, and update() hides them after 2.5 s.
     */
    public void showMessage(String text, boolean immortal) {
        messageText = text;
        messageStartTime = immortal ? 0 : System.currentTimeMillis();
        messageVisible = true;
        messageStays = immortal;
    }
    
    /**
     * Toggles the selection of the own unit or building under the cursor. The current selection is
     * always deactivated and its screen area marked dirty, then the found object is activated
     * unless it was the one just deselected. Clicking empty ground therefore only deselects.
     */
    private void handleSelection() {
        //find object under cursor
        Entity object = findObjectAt(units, buildings, cursorX, cursorY);

        //deselect active one
        if (selectedObject != null) {
            selectedObject.setPlaying(false);
            // A new selection cancels a pending confirmation and redraws the whole view to remove
            // the message box. Otherwise only the old object's area is redrawn, widened by 1 px on
            // each side and 9 px above.
            if (messageStays && messageVisible) {
                messageVisible = false;
                messageStays = false;
                messageText = "";
                map.markDirty(map.viewX, map.viewY, map.viewWidth, map.viewHeight);
            } else
                map.markDirty(selectedObject.left-1, selectedObject.top-9, selectedObject.width+2, selectedObject.height+9);

            // A deselected typeId 0 building also has its placement preview area redrawn.
            if (selectedObject.typeId == 0) {
                Entity child = ((Building)selectedObject).child;
                if (child != null)
                    map.markDirty(child.left, child.top, child.width, child.height);
            }
        }

        // toggle selection of found object; the selected one was just deactivated above
        if (object != null)
            object.setPlaying(object != selectedObject && !object.active);

        // Selection and info bar both follow object.active after the toggle, so clicking the
        // selected object again leaves both null.
        selectedObject = object != null && object.active ? object : null;

        infoBar.setUnit(object != null && object.active ? object : null);

        // A newly selected building (typeId below 100) prepares the info bar's chosen build
        // straight away, so its preview can follow the cursor.
        if (object != null && object.active && object.typeId < 100) {
            ((Building)object).selectBuild(infoBar.selectedItem(), cursorX, cursorY);
        }
    }
    
    /**
     * Carries out the info bar's chosen action for the selected object. Buildings receive it
     * through handleEvent. Units aim it at an enemy under the cursor, or else act at the cursor
     * position. Action 4 for buildings and 54 for units is held in savedSelection until a soft key
     * confirms it.
     */
    private void handleFire() {
        if (selectedObject == null || !selectedObject.selectable) return;

        if (selectedObject.typeId < 100) {
            if (infoBar.selectedItem() == 4) {
                //order waits for confirmation by soft key
                showMessage(texts[19], true);
                savedSelection = infoBar.selectedItem();
            } else
                ((Building)selectedObject).handleEvent(infoBar.selectedItem(), cursorX, cursorY);
        } else {
            Walker unit = (Walker)selectedObject;
            if (!unit.active) return;

            //check enemies under cursor
            Entity enemy = null;
            // Units of typeId 104 look only for mines under the cursor; all others check tanks
            // first, then hostile buildings.
            if (unit.typeId != 104) {
                enemy = findObjectAt(tanks, enemyBuildings, cursorX, cursorY);
            } else
                enemy = findObjectAt(null, mines, cursorX, cursorY);

            if (infoBar.selectedItem() == 54) {
                //order waits for confirmation by soft key
                showMessage(texts[19], true);
                savedSelection = infoBar.selectedItem();
            } else
                if (enemy == null)
                    unit.command(infoBar.selectedItem(), cursorX, cursorY);
                else
                    unit.setOrder(infoBar.selectedItem(), enemy);
        }
    }

    //sets frames of wall pieces according to neighbouring wall pieces
    public void updateConnections(Vector objects) {
        // For each typeId 6 piece, the flags collect which of its four cell neighbours are also
        // pieces, and the frame is recomputed after every comparison, so the last pass reflects
        // all neighbours. For example, neighbours on the left and right give frame 0, one only
        // below gives 8, and right plus below gives 2. A piece with no neighbour keeps its frame,
        // and any change is marked dirty.
        int x, y;
        boolean left=false, right=false, up=false, bottom=false;
        Vector connected = new Vector();
        Building firstObject;
        for (int i = objects.size() - 1; i >= 0; i--) {
            Entity object = (Building)objects.elementAt(i);
            if (object.typeId == 6)
                connected.addElement(object);
        }
        if (connected.size() == 0) return;
        for (int i = connected.size() - 1; i >= 0; i--) {
            firstObject = (Building)connected.elementAt(i);

            left=false;
            right=false;
            up=false;
            bottom=false;
            // Grid positions are pixel corners divided by cell size. Two pieces are neighbours
            // when they share a row and their columns differ by one, or share a column and their
            // rows differ by one.
            int column = firstObject.left / Assets.cellWidth;
            int row = firstObject.top / Assets.cellHeight;
            int oldIdx = -1;
            for (int u = connected.size() - 1; u >= 0; u--) {
                if (i == u) continue;
                Entity secondObject = (Building)connected.elementAt(u);
                x = secondObject.left / Assets.cellWidth;
                y = secondObject.top / Assets.cellHeight;
                if (row == y) {
                    if (column == x-1)
                        right=true;
                    if (column == x+1)
                        left=true;
                } else if (column == x) {
                    if (row == y-1) {
                        bottom=true;
                    }
                    if (row == y+1)
                        up=true;
                }

                oldIdx = firstObject.frame;
                if (left && right)
                    firstObject.frame = 0;
                else if (!bottom && !up && (left || right))
                    if (left) //left
                        firstObject.frame = 7;
                    else
                        firstObject.frame = 6;
                else if (bottom && up)
                    firstObject.frame = 1;
                else if (!left && !right && (bottom || up)) {
                    if (bottom)
                        firstObject.frame = 8;
                    else
                        firstObject.frame = 9;
                } else if (right && bottom)
                    firstObject.frame = 2;
                else if (left && bottom)
                    firstObject.frame = 3;
                else if (up && right)
                    firstObject.frame = 4;
                else if (up && left)
                    firstObject.frame = 5;
                if (oldIdx != firstObject.frame)
                    map.markDirty(firstObject.left, firstObject.top, firstObject.width, firstObject.height);
            }
        }
    }
    
    /**
     * Searches objectsA, then objectsB, each from last to first, and returns the first entity
     * containing the point. A null list is skipped, and null means nothing was found.
     */
    public Entity findObjectAt(Vector objectsA, Vector objectsB, int x, int y) {
        Entity object;
        if (objectsA != null) {
            for (int i = objectsA.size() - 1; i >= 0; i--) {
                object = (Entity)objectsA.elementAt(i);
                if (object.containsPoint(x, y)) return object;
            }
        }
        if (objectsB != null) {
            for (int i = objectsB.size() - 1; i >= 0; i--) {
                object = (Entity)objectsB.elementAt(i);
                if (object.containsPoint(x, y)) return object;
            }
        } else
            return null;
        return null;
    }
    
    /**
     * Enemy shots are tested against units, then own buildings; own shots against tanks, then
     * hostile buildings. A shot that hits is removed and stops searching, so it damages at most
     * one target per tick. The loops run backwards, so removing the current shot or target does
     * not move the lower indices still to be visited.
     */
    private void resolveCollisions() {
        Actor object;
        Walker unit;
        boolean hit = false;
        for (int i = enemyShots.size() - 1; i >= 0; i--) {
            object = (Actor)enemyShots.elementAt(i);
            hit = false;
            
            //check units
            for (int p = units.size() - 1; p >= 0; p--) {
                unit = (Walker)units.elementAt(p);
                
                //must not be disabled and collide
          if (!unit.selectable) continue;
                // Enemy shots only ever hit units and own buildings, and own shots only tanks and
                // hostile buildings; the two lists never test against the same side.
                if (unit.overlaps(object)) {
                    //remove bullet
                    enemyShots.removeElement(object);
                    
                    // When the shooter is a walker (typeId 100 or more) and the object hit is not
                    // its own target, the shooter is told to retreat.
                    if (object.anchor.typeId >= 100)
                    if (((Walker)object.anchor).target != unit)
                        ((Walker)object.anchor).retreat();

                    //wound object, remove if necessary
                    if (!unit.takeHit(object)) {
                        //remove unit
                        units.removeElement(unit);
                        // The dirty area reaches 5 px above the unit, and the destroyed unit's
                        // explosion takes the place of the projectile's.
                        map.markDirty(unit.left, unit.top - 5, unit.width, unit.height + 5);
                        hit = true;
                        spawnExplosions(unit);
                        // If the destroyed unit was selected, the selection and info bar are
                        // cleared so nothing points at a removed object.
                        if (unit.active) {
                            infoBar.setUnit(null);
                            selectedObject = null;
                        }
                        break;
                    }
                    //set off explosion
                    spawnExplosions(object);
                    hit = true;
                    break;
                }
            }
            
            //check own buildings
            if (!hit) {
                for (int p = buildings.size() - 1; p >= 0; p--) {
                    Building building = (Building)buildings.elementAt(p);
                    if (!building.overlaps(object)) continue;

                    enemyShots.removeElement(object); //remove bullet

                    //wound building, remove if destroyed
                    if (!building.takeDamage(object.hitPoints)) {
                        // The shot's hitPoints serve as damage. A destroyed building frees its map
                        // cells and explodes in place of the projectile.
                        buildings.removeElement(building);
                        map.setRectOccupied(building, true); //remove occupation
                        map.markDirty(building.left, building.top - 5, building.width, building.height + 5);
                        hit = true;
                        spawnExplosions(building);
                        if (building.active) {
                            infoBar.setUnit(null);
                            selectedObject = null;
                        }
                        // If the destroyed building was the child being placed by the selected
                        // typeId 0 building, that builder is reset to idle and its info bar and
                        // preview are refreshed.
                        if (selectedObject != null && selectedObject.typeId == 0
                                && ((Building)selectedObject).child == building) {
                            ((Building)selectedObject).child = null;
                            ((Building)selectedObject).setBusy(false,false);
                            infoBar.setUnit(selectedObject);
                            ((Building)selectedObject).selectBuild(infoBar.selectedItem(), cursorX, cursorY);
                        }
                        // Losing the typeId 0 building schedules state 4 (game over), which
                        // update() applies 2 s later.
                        if (building.typeId == 0) {
                            stateTimer = System.currentTimeMillis();
                            nextState = 4;
                        }
                        break;
                    }
                    //set off explosion
                    spawnExplosions(object); //projectile
                    break;
                }
            }
        }

        //check shots
        for (int i = shots.size() - 1; i >= 0; i--) {
            object = (Actor)shots.elementAt(i);
            hit = false;
            
            //check tanks
            for (int p = tanks.size() - 1; p >= 0; p--) {
                Walker tank = (Walker)tanks.elementAt(p);
                if (!tank.overlaps(object)) continue;

                shots.removeElement(object); //remove bullet

                if (object.anchor.typeId >= 100)
                if (((Walker)object.anchor).target != tank)
                    ((Walker)object.anchor).retreat();
                
                //wound tank, remove if destroyed
                if (!tank.takeHit(object)) {
                    //remove tank
                    tanks.removeElement(tank);
                    map.markDirty(tank.left, tank.top - 5, tank.width, tank.height + 5);
                    hit = true;
                    spawnExplosions(tank);
                    break;
                }
                //set off explosion
                spawnExplosions(object); //missile
                hit = true;
                break;
            }
            
            //check hostile buildings
            if (!hit) {
                for (int p = enemyBuildings.size() - 1; p >= 0; p--) {
                    Building building = (Building)enemyBuildings.elementAt(p);
                    if (!building.overlaps(object)) continue;

                    shots.removeElement(object); //remove bullet

                    //wound building, remove if destroyed
                    if (!building.takeDamage(object.hitPoints)) {
                        enemyBuildings.removeElement(building);
                        map.setRectOccupied(building, true); //remove occupation
                        map.markDirty(building.left, building.top - 5, building.width, building.height + 5);
                        hit = true;
                        spawnExplosions(building);
                        // Destroying a hostile typeId 4 building wins the level; update() loads
                        // the next one once the timer has fired and the message is gone.
                        if (building.typeId == 4) { //level completed
                            stateTimer = System.currentTimeMillis();
                            showMessage(texts[18], false);
                            levelComplete = true;
                        }
                        break;
                    }
                    //set off explosion
                    spawnExplosions(object); //missile
                    break;
                }
            }
        }
    }
    
    /**
     * Places one explosion 3 px up and left of the object's centre. It adds 3 random extra ones
     * for objects one cell wide, or 7 for objects of Assets.wideWidth, each started 70 ms after
     * the one before (100, 170, 240 ms ...). Only those two widths choose a sound.
     */
    public void spawnExplosions(Entity obj) {
        int count = 0;
        int sound = -1;

        //set off explosion for original source
        AnimatedSprite explosion = new AnimatedSprite(this, Assets.explosionFrames,
          obj.left + (obj.width / 2) - 3,
          obj.top + (obj.height / 2) - 3,
          1, 5, 50, 3);
        explosions.addElement(explosion);
        explosion.setPlaying(true);
        //set off bigger explosion effect for large objects
        if (obj.width == Assets.cellWidth) {
            count = 3;
            sound = 0;
        }
        else if (obj.width == Assets.wideWidth) {
            count = 7;
            sound = 1;
        }
        for (int a = 0; a < count; a++) {
            explosion = new AnimatedSprite(this, Assets.explosionFrames,
              obj.left + (Assets.random(obj.width)),
              obj.top + (Assets.random(obj.height)),
              1, 5, 50, 3);
            explosion.pauseFor(100 + (a * 70));
            explosions.addElement(explosion);
            explosion.setPlaying(true);
        }
        // The sound value is doubled for anything but a tank, so only a wide tank keeps an odd
        // value and plays explosion.wav. All other cases play shot.wav, or SoundPlayer effect 0, 1
        // or 2 when explosion.wav is absent.
        if (effectsEnabled && sound!=-1) {
            if (obj.typeId != 100 || (obj.typeId < 100 && !((Building)obj).hostile))
                sound *= 2;
            if (sound!=-1)
              if (Assets.soundEnabled) {
                if (Assets.resourceExists("explosion.wav"))
                    SoundPlayer.playMusic(Assets.readResource(sound % 2 == 1 ? "explosion.wav" : "shot.wav"));
                else
                    SoundPlayer.playEffect(sound, 1);
              }
        }
        
        // When vibration is enabled, it runs for every explosion, whatever the object's size.
        if (vibrationEnabled)
            Assets.vibrate(100);
    }
    
    /**
     * Moves the cursor by the held directions, clamped to 0 through the map's pixel size, and
     * scrolls the view once the cursor comes within 15 px of a view edge.
     */
    private void scrollMap() {
        // The addition binds before the ternary, so this reads infoBarVisible ? 30 : (3 +
        // scrollSpeed).
        int distance = infoBarVisible ? 30 : 3 + scrollSpeed;
        
        //remove current cursor position from the screen
        if (pendingCommands != 0)
            map.markDirty(cursorX - (cursorWidth / 2), cursorY - (cursorHeight / 2), cursorWidth, cursorHeight);
        
        if (((pendingCommands & 1) > 0) && cursorX > 0) {
            // The step is cut to what remains before the edge; for example, cursorX 2 with a step
            // of 7 moves only 2.
            scrollDistance += (distance > cursorX ? cursorX : distance);
            cursorX -= (distance > cursorX ? cursorX : distance);
            if ((cursorX - map.viewX) < 15) {
                // scrollX is handled as a view centre, as in loadLevel's clamp, so this value
                // leaves the cursor 15 px inside the left view edge.
                scrollX = cursorX - 15 + (map.viewWidth / 2);
                map.scrollTo(scrollX, scrollY);
            }
        }
        if (((pendingCommands & 2) > 0) && cursorX < map.pixelWidth) {
            scrollDistance += (distance + cursorX > map.pixelWidth ? map.pixelWidth - cursorX : distance);
            cursorX += (distance + cursorX > map.pixelWidth ? map.pixelWidth - cursorX : distance);
            if ((cursorX - map.viewX) > map.viewWidth - 15) {
                scrollX = cursorX + 15 - (map.viewWidth / 2);
                map.scrollTo(scrollX, scrollY);
            }
        }
        if (((pendingCommands & 4) > 0) && cursorY > 0) {
            scrollDistance += (distance > cursorY ? cursorY : distance);
            cursorY -= (distance > cursorY ? cursorY : distance);
            if ((cursorY - map.viewY) < 15) {
                scrollY = cursorY - 15 + (map.viewHeight / 2);
                map.scrollTo(scrollX, scrollY);
            }
        }
        if (((pendingCommands & 8) > 0) && cursorY < map.pixelHeight) {
            scrollDistance += (distance + cursorY > map.pixelHeight ? map.pixelHeight - cursorY : distance);
            cursorY += (distance + cursorY > map.pixelHeight ? map.pixelHeight - cursorY : distance);
            if ((cursorY - map.viewY) > map.viewHeight - 15) {
                scrollY = cursorY + 15 - (map.viewHeight / 2);
                map.scrollTo(scrollX, scrollY);
            }
        }
        // Speed grows by one for each 25 px travelled and stops updating once it reaches 15. For
        // example, after 100 px the step is 3 + 4 = 7.
        if (scrollSpeed < 15)
            scrollSpeed = scrollDistance / 25;
    }
    
    /**
     * Objects with typeId below 100 are taken from buildings and free their map cells; all others
     * are taken from units. Losing typeId 0 schedules game over 2 seconds later.
     */
    public void removeObject(Entity object) {
            if (object == selectedObject) selectedObject = null;
        if (object.typeId < 100) {
            buildings.removeElement(object);
            // A removed building is redrawn including 5 px above its box, and it frees its cells.
            map.markDirty(object.left, object.top - 5, object.width, object.height);
            map.setRectOccupied(object, true);
            if (object.typeId == 0) {
              stateTimer = System.currentTimeMillis();
              nextState = 4;
            }
        } else {
            units.removeElement(object);
            map.markDirty(object.left, object.top - 8, object.width, object.height);
        }
        spawnExplosions(object);
        // The info bar is cleared on every removal, even when the object was not selected.
        infoBar.setUnit(null);
    }

    /**
     * Runs one logic step in a fixed order: sound refresh, dialog scrolling, splash and loading
     * states, delayed state changes, level advance, message timeout and briefing. Then, at most
     * once per 10 ms, it handles cursor moves, object updates, collisions, shots and explosions.
     * Many steps return early, so gameplay advances only in state 2 with no menu or dialog open.
     */
    private void update(long timeNow) {
        // update enabled sounds every full second
        if (timeNow - lastTickTime > 1000) {
            lastTickTime = timeNow;
            // Music volume is set again once a second, so option changes made in the menu take
            // effect.
            Assets.setMusicVolume(musicEnabled ? 100 : 0);
        }

        if (dialog != null) {
            // An open dialog takes the held up and down keys for scrolling, and the return skips
            // everything after it.
            if ((pendingCommands & 4) > 0) {
               dialog.scrollUp();
            }
            if ((pendingCommands & 8) > 0) {
               dialog.scrollDown();
            }
            return;
        }

        if (gameState==0) {
            //check splash screen
            if (Assets.loadStage > 5) {
                // Once loading passes stage 5, the Assets splash image replaces the first one, and
                // garbage collection is requested while that image is still null.
                splashImage = Assets.splash;
                if (splashImage == null) System.gc();
            }
            return;
        }

        if (gameState == 1) return;
 
        // waiting for next state
        if (stateTimer != 0 && (timeNow - stateTimer > 2000)) {
            // time-out exceeded, reset timer and do next state
            stateTimer = 0;
            // A timer that fires while in the menu state (-1) is simply discarded.
            if (gameState!=-1) {
                gameState = nextState;
                nextState = -1;
                if (gameState == 4) {
                    showMessage(texts[16], false);
                    // Doubling the start time puts it far past the clock, so the 2.5 s timeout
                    // test below stays false and the game-over message remains until a key returns
                    // to the menu.
                    messageStartTime *= 2;
                }
            }
        }
        // Level advance waits until any pending timer has fired and the win message has been
        // hidden.
        if (stateTimer == 0 && levelComplete && !messageVisible) {
            //level completed, go to next one
            levelIndex++;
            // Levels roll over into the next world; with mapCount 3, finishing level 3 makes
            // levelIndex 4, which becomes level 1 of the next world.
            if (levelIndex > mapCount) {
              levelIndex = 1;
              worldIndex++;
            }

            // No map resource for the next world means every level is done: the main menu opens
            // with a closing dialog listing the key sequences that checkCheatCode accepts.
            if (!Assets.resourceExists("map_" + worldIndex + ".tae")) {
              //all missions completed
              gameState = -1;
              clearLevel();
              Assets.prepareFrame();
              menu = new Menu(this, 5, Assets.logo.getHeight() + 4 , 90, canvas.getHeight() - (Assets.logo.getHeight() + 4) - 2, false);
              syncSoundOptions(false);
              menuOpen = true;
              int dlgWidth = canvas.getWidth() - 20;
              int dlgHeight = canvas.getHeight() - 24;
              dialog = new TextPanel(this, menu.labels[11], menu.labels[14]+"1298* - unhide map|1298# - next level|12986 - add 1000 moneys|12989 - repair selected object|", 5, 24, dlgWidth, dlgHeight, -1, 0xFFFFFF, 1);
              levelComplete = false;
            } else
              loadLevel(worldIndex, levelIndex);
            return;
        }

        if (messageVisible && !messageStays && (timeNow - messageStartTime > 2500)) {
            //hide message if time elapsed
            messageVisible = false;
            messageText = "";
            if (gameState == 2) map.markDirty(map.viewX, map.viewY, map.viewWidth, map.viewHeight);
        }

        if (gameState != 2 || menuOpen) return;
        
        //show briefing
        if (!messageVisible && !briefingShown) {
            // The briefing opens once per level, after the level-name message disappears. It is
            // sized to the screen but never smaller than 92 by 61 px.
            int dlgWidth = canvas.getWidth() - 20;
            int dlgHeight = canvas.getHeight() - 30;
            if (dlgWidth < 92) dlgWidth = 92;
            if (dlgHeight < 61) dlgHeight = 61;
            briefingShown = true;
            dialog = new TextPanel(this, briefingTitle, briefingText, (canvas.getWidth() - dlgWidth) / 2, (canvas.getHeight() - dlgHeight) / 2, dlgWidth, dlgHeight, 0xeebb22,  0xffffff, 0);
        }

        // Gameplay work runs only when more than 10 ms have passed since the last such pass.
        if (timeNow - lastRefreshTime > 10) {
            lastRefreshTime = timeNow;
            if (pendingCommands != 0) {
                scrollMap();

                //move the proposed placement of the building with the cursor
                if (selectedObject != null && selectedObject.typeId == 0)
                   if (!((Building)selectedObject).busy && ((Building)selectedObject).child != null) {
                        // The preview snaps the cursor down to the cell grid; for example, with
                        // cells 5 px wide, cursorX 23 gives left 20.
                        int left = (cursorX / Assets.cellWidth)*Assets.cellWidth;
                        int top = (cursorY / Assets.cellHeight)*Assets.cellHeight;
                        Entity child = ((Building)selectedObject).child;
                        //hide old location
                        map.markDirty(child.left, child.top, child.width, child.height);
                        child.left = left; //set new location
                        child.top = top;
                   }
            }
            
            for (int i = units.size() - 1; i >= 0; i--) {
                Hunter object = (Hunter)units.elementAt(i);
                object.update(timeNow);
            }
            for (int i = tanks.size() - 1; i >= 0; i--) {
                Wanderer object = (Wanderer)tanks.elementAt(i);
                object.update(timeNow);
            }
            for (int i = enemyBuildings.size() - 1; i >= 0; i--) {
                Building object = (Building)enemyBuildings.elementAt(i);
                object.update(timeNow);
            }
            for (int i = buildings.size() - 1; i >= 0; i--) {
                Building object = (Building)buildings.elementAt(i);
                object.update(timeNow);
            }
            // Collisions are checked before own and enemy shots move this tick, so hits are
            // tested against positions reached on the previous tick.
            resolveCollisions();
            for (int i = shots.size() - 1; i >= 0; i--) {
                Actor object = (Actor)shots.elementAt(i);
                object.update(timeNow);
                // Shots that are no longer visible are dropped, and the walker that fired one is
                // told to retreat, the same call made when a shot hits something other than its
                // target.
                if (!object.visible) {
                    shots.removeElement(object);
                    if (object.anchor.typeId >= 100)
                        ((Walker)object.anchor).retreat();
                }
            }
            for (int i = enemyShots.size() - 1; i >= 0; i--) {
                Actor object = (Actor)enemyShots.elementAt(i);
                object.update(timeNow);
                if (!object.visible) {
                    enemyShots.removeElement(object);
                    if (object.anchor.typeId >= 100)
                        ((Walker)object.anchor).retreat();
                }
            }
            for (int i = explosions.size() - 1; i >= 0; i--) {
                AnimatedSprite object = (AnimatedSprite)explosions.elementAt(i);
                object.advance(timeNow);
                if (!object.isPlaying()) {
                    // Finished explosions mark their area dirty so the map repaints over them.
                    map.markDirty(object.left, object.top, object.width, object.height);
                    explosions.removeElement(object);
                }
            }
        }
    }

    /**
     * Loops while thread still refers to this thread, so stop() ends it. During play, each pass
     * lets both pathfinders work, and once more than 25 ms have passed it runs update and a
     * synchronous repaint. The 2 ms sleep keeps the loop from spinning.
     */
    public void run() {
        int fps = 0;

        while (thread == Thread.currentThread()) {
          //game turn if game play
          if (gameState == 2) {
            if (tankPathfinder != null) tankPathfinder.update();
            if (unitPathfinder != null) unitPathfinder.update();
          }

            if (System.currentTimeMillis() - lastFrameTime > 25) {
                lastFrameTime = System.currentTimeMillis();
                update(lastFrameTime);
                canvas.repaint();
                canvas.serviceRepaints();
            }
            
            try {
                Thread.sleep(2);
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Shows the splash while the new game thread paints load progress in state 0, and loads the
     * images on the calling thread. It then builds the info bar and main menu, which uses the
     * loaded logo, and switches to the menu state.
     */
    public void start() {
        gameState = 0;
        try {
            // If the image fails to load, splashImage stays null and paint falls back to the game
            // background once loading passes stage 3.
            splashImage = Image.createImage("/tadDeveloper.png");
            splashColor = 0xffffff;
        } catch (Exception ex) {
        }
        
        thread = new Thread (this);
        thread.start();
        Assets.loadImages();
        splashImage = null;
        System.gc();
        infoBar = new ActionBar(this, 0, canvas.getHeight() - 18, canvas.getWidth(), 18);
        menu = new Menu(this, 5, Assets.logo.getHeight() + 4 , 90, canvas.getHeight() - (Assets.logo.getHeight() + 4) - 2, false);
        syncSoundOptions(false);
        menuOpen = true;
        gameState = -1;
    }
    
    /**
     * State 3 stops update() before any gameplay, and paint draws no scene for it; keys are then
     * ignored unless the menu is open.
     */
    public void pauseGame() {
        gameState = 3;
    }
    
    /**
     * Nulling thread makes the loop test in run() fail on its next check, which ends the thread.
     */
    public void stop() {
        thread = null;
    }

    /**
     * Keeps the last five raw key codes. When the first four are 1, 2, 9 and 8, the fifth picks an
     * effect: 6 adds 1000 money, 9 restores the selected object's hit points, pound completes the
     * level and star reveals the map. An applied effect clears the buffer, so the full sequence
     * must be typed again.
     */
    private boolean checkCheatCode(int key) {
        //add to queue
        for (int i=0; i < 4; i++) cheatBuffer[i] = cheatBuffer[i+1];
        // Older keys have just moved down one place, dropping the oldest, and the newest key goes
        // last.
        cheatBuffer[4] = key;

        boolean applied = false;
        //test cheat keys
        if (cheatBuffer[0] == Canvas.KEY_NUM1 &&
              cheatBuffer[1] == Canvas.KEY_NUM2 &&
                cheatBuffer[2] == Canvas.KEY_NUM9 &&
                  cheatBuffer[3] == Canvas.KEY_NUM8) {
          switch (cheatBuffer[4]) {
          case Canvas.KEY_NUM6://add money
            money += 1000;
            applied = true;
            break;
          case Canvas.KEY_NUM9://repair object
            if (selectedObject != null)
              selectedObject.hitPoints = selectedObject.maxHitPoints;
            break;
          case Canvas.KEY_POUND: //skip mission
            // Skipping takes the same path as a real win: timer, win message and levelComplete.
            stateTimer = System.currentTimeMillis();
              showMessage(texts[18], false);
              levelComplete = true;
            applied = true;
            break;
          case Canvas.KEY_STAR: //unhide map
            map.revealAll();
            applied = true;
            break;
          default:
            break;
          }

          if (applied) { //reset keys
              for (int i=0; i < cheatBuffer.length; i++) cheatBuffer[i] = 0;
            }
        }
        return applied;
    }

    // true = read options from menu, false = write options to menu
    public void syncSoundOptions(boolean read) {
        // Without sound support the options are neither read nor written, so the fields keep their
        // current values.
        if (!Assets.soundEnabled) return;
        if (read) {
            musicEnabled = menu.findItem(menu.labels[1]).checked;
            effectsEnabled = menu.findItem(menu.labels[2]).checked;
            vibrationEnabled = menu.findItem(menu.labels[3]).checked;
        } else {
            menu.findItem(menu.labels[1]).checked = musicEnabled;
            menu.findItem(menu.labels[2]).checked = effectsEnabled;
            menu.findItem(menu.labels[3]).checked = vibrationEnabled;
        }
    }
    
    /**
     * Writes the map state, then the level and view values, the selected object's position and
     * each object's own data into one record. offset is passed through every writer and returned
     * updated. Two-byte values are split into high and low bytes, so they must lie between 0 and
     * 65535; for example, cursorX 300 is written as 1 and 44.
     */
    private void saveGame() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int offset = 0;
        offset = map.saveMap(stream, offset);
        // World, level and level count take one byte each, since ByteArrayOutputStream.write keeps
        // only the low 8 bits, so values above 255 do not round-trip.
        stream.write(worldIndex);
        stream.write(levelIndex);
        stream.write(mapCount);
        stream.write(cursorX / 256);
        stream.write(cursorX % 256);
        stream.write(cursorY / 256);
        stream.write(cursorY % 256);
        stream.write(scrollX / 256);
        stream.write(scrollX % 256);
        stream.write(scrollY / 256);
        stream.write(scrollY % 256);
        stream.write(money / 256);
        stream.write(money % 256);
        //position of selected object
        stream.write(selectedObject != null ? 1 : 0);
        // Flag byte 1 followed by four bytes of position marks a selection, which loadGame uses to
        // find the object again.
        if (selectedObject != null) {
            stream.write(selectedObject.left / 256);
            stream.write(selectedObject.left % 256);
            stream.write(selectedObject.top / 256);
            stream.write(selectedObject.top % 256);
        }
        //mines
        for (int i = 0; i < mines.size(); i++)
            offset = ((Building)mines.elementAt(i)).writeData(stream, offset);
        //hostile buildings
        for (int i = 0; i < enemyBuildings.size(); i++)
            offset = ((Building)enemyBuildings.elementAt(i)).writeData(stream, offset);
        //buildings
        for (int i = 0; i < buildings.size(); i++) {
            // Buildings not yet built are left out of the save.
            Building building = (Building)buildings.elementAt(i);
            if (building.built)
                offset = building.writeData(stream, offset);
        }
        //tanks
        for (int i = 0; i < tanks.size(); i++)
            offset = ((Walker)tanks.elementAt(i)).writeData(stream, offset);
        //units
        for (int i = 0; i < units.size(); i++)
            offset = ((Walker)units.elementAt(i)).writeData(stream, offset);
        // loadGame reads the same store name and record number.
        Assets.saveRecord("SAVE", 1, stream.toByteArray());
        try {
            stream.close();
        } catch (Exception ex) {}
        stream = null;
        System.gc();
    }
    
    /**
     * Mirrors saveGame. It shows the loading screen, rebuilds the map from the record and reads
     * the fixed header fields in the same order. It then creates objects until the data runs out
     * and files each one by typeId.
     */
    private void loadGame() {
        int offset = 0;
        gameState = 1;
        canvas.repaint();
        canvas.serviceRepaints();
        clearLevel();
        prepareMap();

        //load from store
        byte[] data = Assets.loadRecord("SAVE", 1);
        offset = map.loadCompact(data, offset);
        worldIndex = Assets.unsigned(data[offset++]);
        levelIndex = Assets.unsigned(data[offset++]);
        mapCount = Assets.unsigned(data[offset++]);
        // Each two-byte value is rebuilt as high times 256 plus low, with both bytes read
        // unsigned; for example, 1 and 44 give 300.
        cursorX = Assets.unsigned(data[offset++])*256+Assets.unsigned(data[offset++]);
        cursorY = Assets.unsigned(data[offset++])*256+Assets.unsigned(data[offset++]);
        scrollX = Assets.unsigned(data[offset++])*256+Assets.unsigned(data[offset++]);
        scrollY = Assets.unsigned(data[offset++])*256+Assets.unsigned(data[offset++]);
        money = Assets.unsigned(data[offset++])*256+Assets.unsigned(data[offset++]);
        
        int objX = 0;
        int objY = 0;
        boolean objSelect = false;
        if (data[offset++] == 1) {
            objSelect = true;
            objX = Assets.unsigned(data[offset++])*256+Assets.unsigned(data[offset++]);
            objY = Assets.unsigned(data[offset++])*256+Assets.unsigned(data[offset++]);
            selectedObject = findObjectAt(units, buildings, objX, objY);
        }
        //read saved objects
        Entity object;
        // Each object record starts with its type byte, which Entity.create uses, and readExtras
        // then reads the record and returns the next offset. The loop stops with one byte or fewer
        // left. Mines are filed before the below-100 test, because their typeId 5 would otherwise
        // count as a building.
        while (offset < data.length-1) {
            object = Entity.create(Assets.unsigned(data[offset]));
            object.game = this;
            offset = object.readExtras(data, offset);

            //assign type to collection
            if (object.typeId == 5) mines.addElement(object);
            else if (object.typeId < 100) {
                if (((Building)object).hostile)
                    enemyBuildings.addElement(object);
                else {
                    buildings.addElement(object);
                    // Any active own object becomes the selection, unless a saved position later
                    // replaces it.
                    if (object.active) selectedObject = object;
                }
            } else if (object.typeId == 100) tanks.addElement(object);
            else { //unit
                units.addElement(object);
                if (object.active) selectedObject = object;
            }
        }
        // The lookup is repeated here because clearLevel emptied the lists before the first
        // lookup, so only now can the saved position match a restored object.
        if (objSelect) {
            selectedObject = findObjectAt(units, buildings, objX, objY);
            infoBar.setUnit(selectedObject);
        }

        // No direction stays held from before the load.
        pendingCommands = 0;
        gameState = 2;
    }
}
