package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map is a grid of tiles, each split 2x2 into quads. Cell coordinates count quads, so cell / 2
 * picks the tile and cell % 2 picks the quad inside it.
 */
public class TileMap {


    /**
     * Indexed [row][col] within a tile. Bits 0-3 of a tileFlags byte hold the four low bits and
     * bits 4-7 the four high bits, one of each per quad.
     */
    private static final int[][] lowBitMasks = {{1,2},{4,8}}; // used to determine if a quad in a tile belongs to an entity or not
    private static final int[][] highBitMasks = {{16,32},{64,128}}; // quads whose bit is clear are drawn covered in black

    /**
     * Squad objects read by readMap. getSquad addresses them one-based.
     */
    private Vector squads;
    private byte[][] tileIds; // indices to the puzzle piece
    private byte[][] tileFlags; // mask indicating which pieces of a tile are open
    /**
     * Only tiles flagged here are repainted by redrawDirty, which clears the flag after drawing.
     */
    private boolean[][] dirty; // for each tile, is it out-of-sync w/ graphics buffer
  
    public int pixelWidth, pixelHeight; // size of entire map in pixels
    public int viewX, viewY; // coordinates of upper-left corner of visible area
    public int viewWidth, viewHeight; // size of area to view
 
    public StrategyGame context; // the main game class
    public String title;
    /**
     * redrawDirty draws into this field, so drawView must run at least once before redrawDirty is
     * called directly.
     */
    private Graphics graphics; // graphics context gets set when each draw occurs

    private int miniTileWidth;
    private int miniTileHeight;

    public int rowCount, colCount; // number of puzzle pieces vertically and horizontally
    private int halfViewWidth, halfViewHeight; // used to center the view on a point
    private int viewTilesX, viewTilesY; // number of tiles spanning the visible area, plus one

    public TileMap(StrategyGame context, int width, int height, int miniTileWidth, int miniTileHeight)
    {
        this.context = context;
        this.viewWidth = width;
        this.viewHeight = height;
        this.viewX = this.viewY = 0;
        
        this.miniTileWidth = miniTileWidth;
        this.miniTileHeight = miniTileHeight;
        squads = new Vector();
        
        // calculate attributes used for scrolling and redrawing the view
        halfViewWidth = width / 2;
        halfViewHeight = height / 2;
        // The view can straddle one more tile than it spans when viewX is not tile-aligned, hence
        // the trailing +1. Example: width 100, tileWidth 24 gives 4 + 1 + 1 = 6 tiles.
        viewTilesX = width / Assets.tileWidth + ((width % Assets.tileWidth > 0) ? 1 : 0) + 1;
        viewTilesY = height / Assets.tileHeight + ((height % Assets.tileHeight > 0) ? 1 : 0) + 1;
        
    }

    /**
     * left and top are cell coordinates, not pixels. Returns -1 when nothing can be placed,
     * otherwise 10 or 20, or 14 or 28 when diagonal is set.
     */
    public int placementCost(int left, int top, boolean forSoldier, boolean diagonal) 
    {
        // The explicit < 0 tests are needed because Java division truncates toward zero: -1 / 2 is
        // 0, which would pass the upper-bound test.
        if((left < 0) || (left / 2 > (colCount - 1)) || (top < 0) || (top / 2 > (rowCount - 1)))
        {
            return -1;
        }
        int cost = 0;
        int occupationMask[][] = occupancyOf(tileIds[top / 2][left / 2]);
        
        if(forSoldier)
        {
           // if occupied, no placement!
            if(occupationMask[top % 2][left % 2] != 0)
            {
                return -1;
            }
            cost = (diagonal) ? 14 : 10;
            if ((tileFlags[top / 2][left / 2] & lowBitMasks[top % 2][left % 2]) != 0) 
            {
                return -1; // no walking here!!!                
            }
        }
        else // building
        {
            // if any piece of the tile is occupied, a building cannot be placed here
            if(occupationMask[0][0] + occupationMask[0][1] + occupationMask[1][0] + occupationMask[1][1] > 0)
            {
                return -1;
            }
            cost = (diagonal) ? 28 : 20;
            
            // a building cannot be placed if any quad of the tile is taken
            if (((tileFlags[top / 2][left / 2] & lowBitMasks[0][0]) != 0)
             || ((tileFlags[top / 2][left / 2] & lowBitMasks[0][1]) != 0)
             || ((tileFlags[top / 2][left / 2] & lowBitMasks[1][0]) != 0)
             || ((tileFlags[top / 2][left / 2] & lowBitMasks[1][1]) != 0)) 
            {
                // no places to build!!!                
                return -1;
            }
            
        }                
        return cost;
    }    
    
    /**
     * A coordinate at or beyond either map edge leaves that axis of the view unchanged. Otherwise
     * the view is centred on the point and clamped.
     */
    public void scrollTo(int x, int y)
    {
        int newViewX = viewX;
        int newViewY = viewY;
        if((x > 0) && (x < pixelWidth - 1))
        {
            newViewX = x - halfViewWidth;
            // Example: pixelWidth 480, viewWidth 176, half 88. x = 100 gives 12, and x = 450 gives
            // 362, which is clamped to 303. If the map is narrower than the view the upper clamp
            // goes negative and the lower clamp then yields 0.
            if (newViewX > (pixelWidth - viewWidth - 1)) {
                newViewX = (pixelWidth - viewWidth - 1);
            }
            if (newViewX < 0) {
                newViewX = 0;
            }
        }
        if((y > 0) && (y < pixelHeight - 1))
        {
            newViewY = y - halfViewHeight;
            if (newViewY > (pixelHeight - viewHeight - 1)) {
                newViewY = (pixelHeight - viewHeight - 1);
            }
            if (newViewY < 0) {
                newViewY = 0;
            }
        }
        // Any scroll shifts every visible tile on screen, so the whole visible range is marked
        // rather than only the newly exposed edge.
        if((newViewX != viewX) || (newViewY != viewY))
        {
            // we scrolled the map, so mark the puzzle pieces
            // in the visible area dirty

            viewX = newViewX;
            viewY = newViewY;
            
            // Rows past the map end the loop; columns past it are skipped one by one, which has
            // the same effect.
            int curVisTileX = viewX / Assets.tileWidth;
            int curVisTileY = viewY / Assets.tileHeight;
            
            for (int iy = 0; iy < viewTilesY; iy++)
            {
                if (curVisTileY + iy > rowCount - 1)
                {
                    break;
                }
                for (int ix = 0; ix < viewTilesX; ix++)
                {
                    if (curVisTileX + ix > colCount - 1)
                    {
                        continue;
                    }
                     dirty[curVisTileY + iy][curVisTileX + ix] = true;
                }
            }
        }
    }
    
    /**
     * Looks at tile flags mask to see if the specified cell is open
     */
    public boolean isCellOpen(int left, int top, boolean forSoldier) {
        // left and top are pixels, converted here to cell coordinates.
        int adjustedY = top / Assets.cellHeight;
        int adjustedX = left / Assets.cellWidth;

        // Negative pixels are rejected before the division result is used, since -1 / cellWidth
        // truncates to cell 0.
        if((left < 0) || (top < 0) || 
          (left > pixelWidth - 1) || (top > pixelHeight - 1) ||
          adjustedY / 2 > rowCount - 1 ||
          adjustedX / 2 > colCount - 1) 
        {
            return false;
        }
        
        // Terrain occupancy blocks every kind of entity. The low bit below is consulted only for
        // soldiers.
        int occupancyMask[][] = occupancyOf(tileIds[adjustedY / 2][adjustedX / 2]);
        if (occupancyMask[adjustedY % 2][adjustedX % 2] != 0)
        {
        	return false;
        }
        		
        if (forSoldier) 
        {
            return ((tileFlags[adjustedY / 2][adjustedX / 2] & lowBitMasks[adjustedY % 2][adjustedX % 2]) == 0);            
        }
        
        return true;
    }

    /**
     * Looks at tile flags mask to see if a rectangle can be placed at the designated coordinates.
     */
    public boolean canPlaceRect(Entity e, int dX, int dY, boolean forSoldier) 
    {
        // dX and dY are a pixel offset from the entity's current position, so (0, 0) tests where
        // it stands now.
        int targetX = e.left + dX;
        int targetY = e.top + dY;

        // Only the four corner pixels are probed. The -1 makes them the last pixels inside the
        // rect: left 10, width 8 gives right edge 17.
        return isCellOpen(targetX, targetY, forSoldier) &&  
               isCellOpen(targetX + e.width - 1, targetY, forSoldier) &&
               isCellOpen(targetX, targetY + e.height - 1, forSoldier) &&
               isCellOpen(targetX + e.width - 1, targetY + e.height - 1, forSoldier);
    }    
    
   /**
    * Returns which quads of the given tile are occupied by terrain.
    */
    private int[][] occupancyOf(int tileId)
    {
        // A fresh array is built on every call, so callers may keep or modify it.
        int[][] dataArr = new int[2][2];
        dataArr[0][0] = 0;
        dataArr[0][1] = 0;
        dataArr[1][0] = 0;
        dataArr[1][1] = 0;
        switch (tileId)
        {
            case 10: // all but the bottom-right quad
                dataArr[0][0] = 1;
                dataArr[0][1] = 1;
                dataArr[1][0] = 1;
                break;
            case 8: // all but the bottom-left quad
                dataArr[0][0] = 1;
                dataArr[0][1] = 1;
                dataArr[1][1] = 1;
                break;
            case 2: // all but the top-left quad
                dataArr[0][1] = 1;
                dataArr[1][0] = 1;
                dataArr[1][1] = 1;
                break;
            case 4: // all but the top-right quad
                dataArr[0][0] = 1;
                dataArr[1][0] = 1;
                dataArr[1][1] = 1;
                break;
            case 3:
            case 5: 
            case 6: 
            case 7: 
            case 9:
                dataArr[0][0] = 1;
                dataArr[0][1] = 1;
                dataArr[1][0] = 1;
                dataArr[1][1] = 1;
                break;
            default: // no problem, they are all 0's
                break;
        }
        return dataArr;
    }
    
    /**
     * Checks whether the entity can stand at its current position.
     */

    public boolean isWalkable(Entity e)
    {
        // Cell coordinates of the entity's top-left pixel. Only that cell's tile is examined
        // below.
        int left = e.left / Assets.cellWidth;
        int top = e.top / Assets.cellHeight;

        if (!canPlaceRect(e, 0, 0, true))
        {
        	return false;
        }
        
        boolean isWalkable;
        if ((e.width <= Assets.cellWidth) && (e.height <= Assets.cellHeight)) // 1 square of physical space            
        {
            // tileFlags is a signed byte, but masking with the int 128 still isolates bit 7, so a
            // negative flag byte tests correctly.
            isWalkable = ((tileFlags[top / 2][left / 2] & highBitMasks[top % 2][left % 2]) != 0);
        } 
        else 
        {
            // Larger entities only need some flag bit, low or high, set anywhere on the tile. A
            // negative byte also counts as non-zero here.
            isWalkable = (tileFlags[top / 2][left / 2] != 0);
        }

        // walkable only if there is no mine, unit or tank in the way...
        if (isWalkable)
        {
            // Mines, then units, then tanks are checked, stopping at the first overlap.
            for (int i = context.mines.size() - 1; i >= 0; i--) 
            {
                if (e.overlaps((Building) context.mines.elementAt(i)))
                {
                    isWalkable = false;
                    break;
                }
            }
            if (isWalkable) 
            {
                for (int i = context.units.size() - 1; i >= 0; i--) 
                {
                    if(e.overlaps((Walker) context.units.elementAt(i)))
                    {
                        isWalkable = false;
                        break;
                    }
                }
                if (isWalkable) 
                {
                    for (int i = context.tanks.size() - 1; i >= 0; i--) 
                    {
                        if(e.overlaps((Walker) context.tanks.elementAt(i)))
                        {
                            isWalkable = false;
                            break;
                        }
                    }
                }
            }
        }
        return isWalkable;
    }


    /**
     * Sets the graphics context and redraws the dirty tiles.
     */
    public void drawView(Graphics g, int srcX, int srcY) 
    {
        // srcX and srcY are not read; the view position comes from viewX and viewY.
        graphics = g;

        // draw any dirty puzzle tiles
        redrawDirty();
    }

        
    /**
     * Checks dirty tile flags and redraws the map if it needs to
     */
    public void redrawDirty()
    {
        // Visible tiles are walked with the same bounds as scrollTo. Afterwards the clip is reset
        // to the whole canvas, because the clip of the last tile drawn would otherwise stay on the
        // Graphics.
        int curVisTileX = viewX / Assets.tileWidth;
        int curVisTileY = viewY / Assets.tileHeight;
        int curVisOffsetX = viewX % Assets.tileWidth;
        int curVisOffsetY = viewY % Assets.tileHeight;

        for (int y = 0; y < viewTilesY; y++)       
        {
            if(y + curVisTileY > rowCount - 1)
                break;

            for (int x = 0; x < viewTilesX; x++) 
            {
                if(x + curVisTileX > colCount - 1)
                    continue;

                if (dirty[curVisTileY + y][curVisTileX + x]) 
                {
                    // clip to the tile's screen cell, then draw the tileset shifted
                    // so that the tile's piece lands inside the clip
                    if ((tileIds[curVisTileY + y][curVisTileX + x] == 0) || (tileIds[curVisTileY + y][curVisTileX + x] > 10)) 
                    {
                        // Ids 0 and above 10 draw the tileset at the cell origin, so the clip
                        // shows its top-left piece.
                        Assets.clipRect(graphics, x * Assets.tileWidth - curVisOffsetX, y * Assets.tileHeight - curVisOffsetY, Assets.tileWidth, Assets.tileHeight);
                        graphics.drawImage(Assets.tilesImage, x * Assets.tileWidth - curVisOffsetX, y * Assets.tileHeight - curVisOffsetY, Graphics.TOP + Graphics.LEFT);
                    } 
                    else 
                    {
                        // Ids 1 to 10 index a tileset five pieces wide. Example: id 7 gives column
                        // 1 and row 1, so srcX = tileWidth and srcY = tileHeight.
                        int srcX = ((tileIds[curVisTileY + y][curVisTileX + x] - 1) % 5) * Assets.tileWidth;
                        int srcY = ((tileIds[curVisTileY + y][curVisTileX + x] - 1) / 5) * Assets.tileHeight;
                        Assets.clipRect(graphics, x * Assets.tileWidth - curVisOffsetX, y * Assets.tileHeight - curVisOffsetY, Assets.tileWidth, Assets.tileHeight);                                           
                        // The image is shifted left and up by the piece's offset so that the
                        // chosen piece falls inside the clip.
                        graphics.drawImage(Assets.tilesImage, x * Assets.tileWidth - srcX - curVisOffsetX, y * Assets.tileHeight - srcY - curVisOffsetY, Graphics.TOP + Graphics.LEFT);
                    }
                    dirty[curVisTileY + y][curVisTileX + x] = false;
                }
            }
        }
        // erase clip, from last drawn puzzle piece               
        graphics.setClip(0, 0, context.canvas.getWidth(), context.canvas.getHeight());
    }


    /**
     * Draws black over the quads of the visible area whose high bit is clear
     */
    public void drawFog(Graphics g) 
    {
       // Works in quads, two per tile along each axis, each half a tile in size.
       int curVisTileX = viewX / Assets.tileWidth;
       int curVisTileY = viewY / Assets.tileHeight;
       int curVisOffsetX = viewX % Assets.tileWidth;
       int curVisOffsetY = viewY % Assets.tileHeight;
       g.setColor(0);

        for (int y = 0; y < viewTilesY * 2; y++)
        {
            if(y + curVisTileY * 2 > (rowCount * 2) - 1)
            {
                break;
            }

            for (int x = 0; x < viewTilesX * 2; x++) 
            {
                if(x + curVisTileX * 2 > (colCount * 2) - 1)
                {
                    continue;
                }

                if ((tileFlags[(curVisTileY * 2 + y) / 2][(curVisTileX * 2 + x) / 2] & highBitMasks[(curVisTileY * 2 + y) % 2][(curVisTileX * 2 + x) % 2] ) == 0)
                {
                    // x * tileWidth is computed before / 2, so with an odd tileWidth the quad
                    // positions are still rounded only once.
                    g.fillRect(x * Assets.tileWidth / 2 - curVisOffsetX, y * Assets.tileHeight / 2 - curVisOffsetY, (Assets.tileWidth / 2), (Assets.tileHeight / 2));
                }
            }
        }
    }    
    

    /**
     * Uses the numbering of directionOf: 0 is -y, then clockwise to 7. Any other value, including
     * -1, gives 0.
     */
    public int directionDx(int direction)
    {
        int dx = 0;
        switch (direction)
        {
            case 1:
            case 2:
            case 3: // directions towards +x
                dx = 1;
                break;
            case 5:
            case 6:
            case 7: // directions towards -x
                dx = -1;
                break;
        }
        return dx;
    }
    
    /**
     * Same numbering as directionDx. Directions 2 and 6 and unknown values give 0.
     */
    public int directionDy(int direction)
    {
        int dy = 0;
        switch (direction)
        {
            case 7:
            case 0:
            case 1: // directions towards -y
                dy = -1;
                break;
            case 3:
            case 4:
            case 5: // directions towards +y
                dy = 1;
                break;
        }
        return dy;
    }
    
    /**
     * Sets the high bit of every cell in a (2 * size + 1) square centred on the cell holding the
     * pixel (left, top), leaving out the four corners. size 1 covers a plus of 5 cells. Cells off
     * the map are skipped.
     */
    public void revealArea(int left, int top, int size)
    {
        int adjustedX = (left / Assets.cellWidth) - size;
        int adjustedY = (top / Assets.cellHeight) - size;
        boolean revealed = false;

        for (int iy = 0; iy < (size * 2 + 1); iy++)
        {
            for (int ix = 0; ix < (size * 2 + 1); ix++)
            {
                int gridX = adjustedX + ix;
                int gridY = adjustedY + iy;

                if ((gridY < 0) || (gridY >= (rowCount * 2)) || (gridX < 0) || (gridX >= (colCount * 2)))
                {
                    continue;
                }

                // the corners of the square are left out
                if (((iy == 0) && (ix == 0))
                        || ((iy == 0) && (ix == (size * 2)))
                        || ((iy == (size * 2)) && (ix == 0))
                        || ((iy == (size * 2)) && (ix == (size * 2))))
                {
                    continue;
                }                

                // Records whether any cell changed, so the view is repainted only when a
                // previously clear high bit was set.
                if ((tileFlags[gridY / 2][gridX / 2] & highBitMasks[gridY % 2][gridX % 2]) == 0) 
                {
                    revealed = true;
                }

                tileFlags[gridY / 2][gridX / 2] |= highBitMasks[gridY % 2][gridX % 2];
            }
        }        
        if(revealed)
        {
            markDirty(left - Assets.cellWidth * size, top - Assets.cellHeight * size, size * Assets.cellWidth * 3, size * Assets.cellHeight * 3);
        }
    }    
    
    /**
     * Size of the minimap drawn by drawMap: one miniTileWidth by miniTileHeight block per tile.
     */
    public int getDrawWidth() 
    {
        return colCount * miniTileWidth;
    }
    
    public int getDrawHeight() 
    {
        return rowCount * miniTileHeight;
    }
    
    /**
     * Draws the minimap terrain, one block per tile.
     */
    private void drawTiles(Graphics graphics, int left, int top)
    {
        int color = 0;
    	boolean isSolid = false;
        // Each tile becomes a plain colour block, or a per-pixel glyph for the partial-terrain
        // ids.
        for(int r = 0; r < rowCount; r++)
    	{
            for (int c = 0; c < colCount; c++) 
            {
                isSolid = false;
                // Ids 3, 5, 6, 7 and 9 are fully green. Unlisted ids, including 0 and 1, use the
                // background colour.
                switch (tileIds[r][c]) 
                {
                    case 2:
                    case 4:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        isSolid = true;
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                        color = 0x006600;
                        break;
                    default:
                        color = 0x999966;
                        break;
                }
                if (!isSolid) {
                    graphics.setColor(color);
                    graphics.fillRect(left + c * miniTileWidth, top + r * miniTileHeight, miniTileWidth, miniTileHeight);
                } else {
                    // The glyph is square, with miniTileHeight used for both dimensions.
                    drawTileGlyph(graphics, tileIds[r][c], left + c * miniTileWidth, top + r * miniTileHeight, miniTileHeight);
                }
            }
    	}
    }

    /**
     * Drawing order matters: terrain, then entities, then black over quads with a clear high bit,
     * then the view outline on top.
     */
    public void drawMap(Graphics graphics, int left, int top) 
    {
        // Integer scale from map pixels to minimap pixels. miniTileWidth must not exceed tileWidth
        // or this becomes 0 and the divisions below throw. Example: tileWidth 24, miniTileWidth 4
        // gives 6, so an entity at left 120 lands at 20.
        int adjustedForOffscreenMapWidth = Assets.tileWidth / miniTileWidth;
        int adjustedForOffscreenMapHeight = Assets.tileHeight / miniTileHeight;

        drawTiles(graphics, left, top);
        
        graphics.setColor(0xFFCC00);
        for (int i = context.mines.size() - 1; i >= 0; i--) {
            Entity e = ((Building) context.mines.elementAt(i));
            graphics.fillRect(e.left / adjustedForOffscreenMapWidth + left, e.top / adjustedForOffscreenMapHeight + top, e.width / adjustedForOffscreenMapWidth, e.height / adjustedForOffscreenMapHeight);
        }
        graphics.setColor(0xFF0000);
        for (int i = context.tanks.size() - 1; i >= 0; i--) 
        {
            Entity e = ((Walker) context.tanks.elementAt(i));
            graphics.fillRect(e.left / adjustedForOffscreenMapWidth + left, e.top / adjustedForOffscreenMapHeight + top, e.width / adjustedForOffscreenMapWidth, e.height / adjustedForOffscreenMapHeight);
        }
        // No colour change before the hostile buildings, so they share the tanks' red.
        for (int i = context.enemyBuildings.size() - 1; i >= 0; i--) 
        {
            Entity e = ((Building) context.enemyBuildings.elementAt(i));
            graphics.fillRect(e.left / adjustedForOffscreenMapWidth + left, e.top / adjustedForOffscreenMapHeight + top, e.width / adjustedForOffscreenMapWidth, e.height / adjustedForOffscreenMapHeight);
        }
        graphics.setColor(0x00FF00);
        for (int i = context.units.size() - 1; i >= 0; i--) 
        {
            Entity e = ((Walker) context.units.elementAt(i));
            graphics.fillRect(e.left / adjustedForOffscreenMapWidth + left, e.top / adjustedForOffscreenMapHeight + top, e.width / adjustedForOffscreenMapWidth, e.height / adjustedForOffscreenMapHeight);
        }
        graphics.setColor(0x00FF00);
        for (int i = context.buildings.size() - 1; i >= 0; i--)
        {
            Entity e = ((Building) context.buildings.elementAt(i));
            graphics.fillRect(e.left / adjustedForOffscreenMapWidth + left, e.top / adjustedForOffscreenMapHeight + top, e.width / adjustedForOffscreenMapWidth, e.height / adjustedForOffscreenMapHeight);
        }
        graphics.setColor(0);

        // draw the city block grid
        for(int r = 0; r < rowCount * 2; r++) 
        	{	
        	for(int c = 0; c < colCount * 2; c++)
        	{
                	if((tileFlags[r / 2][c / 2] & highBitMasks[r % 2][c % 2]) == 0)
                	{
                		// The +1 covers the gap integer halving leaves between quads when a mini
                		// tile size is odd.
                		graphics.fillRect(miniTileWidth * c / 2 + left, miniTileHeight * r / 2  + top, miniTileWidth / 2 + 1, miniTileHeight / 2 + 1);
                	}
            }
        }        
        
        graphics.setColor(0xD0D0D0);
        // Outlines the part of the map currently shown in the main view.
        graphics.drawRect(left + (viewX / adjustedForOffscreenMapWidth),
                          top + (viewY / adjustedForOffscreenMapHeight),
                          (viewWidth / adjustedForOffscreenMapWidth),
                          (viewHeight / adjustedForOffscreenMapHeight));
    }

    /**
     * Draws a tile's pattern pixel by pixel on the minimap.
     */
    private void drawTileGlyph(Graphics graphics, int tileId, int x, int y, int size)
    {
        // Unlisted ids keep this colour for every pixel.
        int color = 0x999966;
        for (int ty = 0; ty < size; ty++)
        {
            for (int tx = 0; tx < size; tx++) 
            {
                switch (tileId) 
                {
                    case 2: // fill in the lower right triangle
                        color = (tx < ((size - ty - 1))) ? 0x999966 : 0x006600;
                        break;
                    case 4: // fill in the lower left triangle
                        color = (tx > ty) ? 0x999966 : 0x006600;
                        break;
                    case 8: // fill in the upper right triangle
                        color = (tx < ty) ? 0x999966 : 0x006600;
                        break;
                    case 10: // fill in the upper left triangle
                        color = (tx > (size - 1 - ty)) ? 0x999966 : 0x006600;
                        break;
                    case 11: // fill in the bottom half of the grid
                        color = (ty > ((size / 2) - 1)) ? 0x909000 : 0x999966;
                        break;
                    case 12: // fill in the top half of the grid
                        color = (ty < ((size / 2) - 1)) ? 0x909000 : 0x999966;
                        break;
                    case 13: // fill in the left half of the grid
                        color = (tx < ((size / 2) - 1)) ? 0x909000 : 0x999966;
                        break;
                    case 14: // fill in the right half of the grid
                        color = (tx > ((size / 2) - 1)) ? 0x909000 : 0x999966;
                        break;
                    case 15:
                    case 17: // anti-diagonal line
                        color = ((size - tx) == ty) ? 0x909000 : 0x999966;
                        break;
                    case 16:
                    case 18: // diagonal line
                        color = (tx == ty) ? 0x909000 : 0x999966;
                        break;
                    default:
                        break;
                }
                graphics.setColor(color);
                // A zero-length line plots a single pixel.
                graphics.drawLine(x + tx, y + ty, x + tx, y + ty);
            }
        }
    }
        
    /**
     * Finds the closest candidate within range of the entity, or null if there is none.
     */
    public Entity findNearest(Entity e, Vector candidates, int range)
    {
        Entity target = null;
        // 1000 is an upper bound for both axis gaps before any candidate is accepted.
        int bestGapY = 1000;
        int bestGapX = 1000;
        for(int i = candidates.size() - 1; i >= 0; i--)
        {
            Entity candidate = (Entity) candidates.elementAt(i);
            
            // Edge-to-edge gap along x: centre distance minus both half widths, negative when they
            // overlap. Example: lefts 0 and 30, both 10 wide, give 30 - 5 - 5 = 20.
            int gapX = Math.abs((e.left + e.width / 2) - (candidate.left + candidate.width / 2)) - e.width / 2 - candidate.width / 2;
            int gapY = Math.abs((e.top + e.height / 2) - (candidate.top + candidate.height / 2)) - e.height / 2 - candidate.height / 2;

            // A candidate must be under range - 1 on both axes and strictly closer than the
            // current best on both axes, not by combined distance. On ties the one met first, with
            // the higher index, is kept.
            if((gapY >= range - 1) || 
              (gapX >= range - 1) ||
              (gapY >= bestGapY) ||
              (gapX >= bestGapX))
            {
                continue;
            }                        
                       
            bestGapX = gapX;
            bestGapY = gapY;
            target = candidate;
        }
        return target;
    }

    /**
     * Returns the direction from one point to another (0 is -y, counting clockwise
     * up to 7), or -1 if both points are the same.
     */
    public int directionOf(int fromX, int fromY, int toX, int toY)
    {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        
        if((dx == 0) && (dy == 0)) 
            return -1;
        
        int direction; 
        if(dx > 0) 
        { 
            if(dy > 0) 
            { // +x, +y
                direction = 3;
            } 
            else if(dy < 0) 
            { // +x, -y
                direction = 1;
            } 
            else 
            { // +x
                direction = 2;
            }
        } 
        else if(dx < 0) 
        { 
            if(dy > 0) 
            { // -x, +y
                direction = 5;
            } 
            else if(dy < 0) 
            { // -x, -y
                direction = 7;
            } 
            else 
            { // -x
                direction = 6;
            }
        } 
        else if(dy > 0) 
        { // +y
            direction = 4;
        } 
        else 
        { // -y
            direction = 0;
        }
        return direction;
    }
    
    /**
     * Works in cells. Sizes are truncated, so a width of 15 with cellWidth 8 covers one cell.
     */
    public void setRectOccupied(Entity e, boolean free)
    {
        int adjustedX = e.left / Assets.cellWidth;
        int adjustedY = e.top / Assets.cellHeight;
        int adjustedObjWidth = e.width / Assets.cellWidth;
        int adjustedObjHeight = e.height / Assets.cellHeight;
        for (int dy = 0; dy < adjustedObjHeight; dy++) 
        {
            for (int dx = 0; dx < adjustedObjWidth; dx++) 
            {
                int gridX = adjustedX + dx;
                int gridY = adjustedY + dy;            
                if (free) 
                {
                    // free clears the quad's low bit and false sets it. The cast keeps the
                    // complement within one byte, and sign extension preserves the other seven
                    // bits.
                    tileFlags[gridY / 2][gridX / 2] &= (byte)(0xFF ^ lowBitMasks[gridY % 2][gridX % 2]);
                } 
                else 
                {
                    tileFlags[gridY / 2][gridX / 2] |= lowBitMasks[gridY % 2][gridX % 2];
                }
            }
        }
    }
    
    /**
     * Only the entity's four corners are tested, in view-relative coordinates.
     */
    public boolean overlapsView(Entity e)
    {
        boolean overlapsView = false;
        int left = e.left - viewX;
        int top = e.top - viewY;
        
        if(Entity.inRange(0, viewWidth, left) && Entity.inRange(0, viewHeight, top))
        {
            overlapsView = true;
        }
        else if(Entity.inRange(0, viewWidth, left + e.width - 1) && Entity.inRange(0, viewHeight, top))
        {
            overlapsView = true;
        }
        else if(Entity.inRange(0, viewWidth, left) && Entity.inRange(0, viewHeight, top + e.height - 1))
        {
            overlapsView = true;            
        }
        else if(Entity.inRange(0, viewWidth, left + e.width - 1) && Entity.inRange(0, viewHeight, top + e.height - 1))
        {
            overlapsView = true;            
        }
        return overlapsView;
    }
    
    /**
     * Sets all four high bits of every tile, leaving the low bits untouched, then repaints the
     * visible area.
     */
    public void revealAll()
    {
        for(int gy = 0; gy < rowCount; gy++)
        {
            for(int gx = 0; gx < colCount; gx++)
            {
                tileFlags[gy][gx] |= 0xF0;
            }
        }
        markDirty(viewX, viewY, viewWidth, viewHeight);
    }
    
    /**
     * Reads the map layout and its squads; returns the index after the data.
     */
    public int readMap(byte[] rmsData, int index) 
    {
        // Four leading bytes are skipped. Sizes are then read unsigned, so each is 0 to 255.
        index += 4;
        colCount = Assets.unsigned(rmsData[index++]);
        rowCount = Assets.unsigned(rmsData[index++]);

        pixelWidth = colCount * Assets.tileWidth;
        pixelHeight = rowCount * Assets.tileHeight;
        viewX = 0;
        viewY = 0;
        title = "";
        tileIds = new byte[rowCount][colCount];
        tileFlags = new byte[rowCount][colCount];
        dirty = new boolean[rowCount][colCount];
        
        // initialize tile indices and flags, those being in the correct x, y coordinates
        for (int y = 0; y < rowCount; y++) 
        {
            for (int x = 0; x < colCount; x++) 
            {
                tileIds[y][x] = rmsData[index++];             
                tileFlags[y][x] = 0; // each tile has all four pieces free to start with
                dirty[y][x] = true; // force a redraw
            }
        }

        // read the squads
        while((index < rmsData.length - 1) && (TileMap.readTag(rmsData, index) == 1))
        {
            // Each squad record begins with 'O' and tag 1. The loop stops at any other tag or when
            // fewer than two bytes remain, because readTag reads index + 1. New squads are
            // appended to any already held.
            Squad squad = new Squad(this);
            index = squad.read(rmsData, index);
            this.squads.addElement(squad);
        }
        
        return index;
    }
    
    /**
     * Entry 0 is the title, then two entries per squad in order. Squad i takes entries 2i + 1 and
     * 2i + 2, so the blob needs at least 1 + 2 * squads entries.
     */
    public void applyNames(String namesBlob)
    {
        String[] names = Assets.split(namesBlob);
        this.title = names[0];
        for(int i = 0; i < squads.size(); i++)
        {
            ((Squad) squads.elementAt(i)).name = names[i * 2 + 1];
            ((Squad) squads.elementAt(i)).label = names[i * 2 + 2];
        }
    }

    /**
     * Takes a pixel rectangle and marks every tile it touches, including both edge tiles.
     */
    public void markDirty(int x, int y, int width, int height)
    {
        // Does nothing before a map is loaded or after unload(true).
        if(dirty == null)
        {
            return;
        }

        // endX and endY are tile counts. Example: x 30, width 40, tileWidth 24 gives startX 1 and
        // count 2 - 1 + 1 = 2, covering tiles 1 and 2.
        int startX = x / Assets.tileWidth;
        int endX = ((x + width) / Assets.tileWidth) - startX + 1;
        int startY = y / Assets.tileHeight;
        int endY = ((y + height) / Assets.tileHeight) - startY + 1;

        // refresh all puzzle pieces at x,y coords
        for (int j = 0; j < endY; j++) 
        {
            if(startY + j > rowCount - 1) 
            {
                break;
            }
            if(startY + j < 0)
            {
                continue;
            }
            for (int i = 0; i < endX; i++) 
            {
                if(startX + i > colCount - 1) 
                {
                    break;
                }
                if(startX + i < 0)
                {
                    continue;
                }
                dirty[startY + j][startX + i] = true;
            }
        }        
    }    
    
    
    /**
     * Returns the byte after an 'O' marker, or -1 when there is no marker at index. index + 1 must
     * be inside the array.
     */
    public static byte readTag(byte[] rmsData, int index) 
    {
        if(rmsData[index] == 79 /*'O'*/) 
        {
            return rmsData[index + 1];
        }
    
        return -1;
    }
    
    /**
     * Ids are one-based: id 1 is the first squad.
     */
    public Squad getSquad(int id)
    {
        if((id - 1) < squads.size())
        {            
            return ((Squad) squads.elementAt(id - 1));
        }
        return null;
    }
    
    public int getSquadCount()
    {
        return squads.size();
    }

    /**
     * Layout: columns, rows, viewX and viewY as two big-endian bytes each (0 to 65535), then id
     * and flags per tile, row by row. loadCompact reads exactly this layout, which differs from
     * what readMap expects.
     */
    public int saveMap(ByteArrayOutputStream os, int index) 
    {
        os.write(colCount);
        os.write(rowCount);
        // Example: viewX 300 is written as 1, 44.
        os.write(viewX / 256);
        os.write(viewX % 256);
        os.write(viewY / 256);
        os.write(viewY % 256);            
        
        // write each tile's id and flags
        for (int y = 0; y < rowCount; y++) 
        {
            for (int x = 0; x < colCount; x++) 
            {
                // write(int) keeps only the low 8 bits, so a negative byte round-trips through
                // the plain byte that loadCompact reads back.
                os.write(tileIds[y][x]);
                os.write(tileFlags[y][x]);
            }
        }
        return index;
    }
    
    /**
     * Loads the map written by saveMap from the specified byte array.
     * Returns the index of the next piece of data after it's done.
     */
    public int loadCompact(byte[] data, int index) 
    {
        // Reads the layout written by saveMap, e.g. bytes 1, 44 give a viewX of 300.
        colCount = Assets.unsigned(data[index++]);
        rowCount = Assets.unsigned(data[index++]);
        viewX = (Assets.unsigned(data[index++]) * 256) + Assets.unsigned(data[index++]);
        viewY = (Assets.unsigned(data[index++]) * 256) + Assets.unsigned(data[index++]);
        
        pixelWidth = colCount * Assets.tileWidth;
        pixelHeight = rowCount * Assets.tileHeight;

        tileIds = new byte[rowCount][colCount];
        tileFlags = new byte[rowCount][colCount];
        dirty = new boolean[rowCount][colCount];
        
        // initialize tile indices and flags, those being in the correct x, y coordinates
        for (int y = 0; y < rowCount; y++) 
        {
            for (int x = 0; x < colCount; x++) 
            {
                tileIds[y][x] = data[index++];
                tileFlags[y][x] = data[index++];
                dirty[y][x] = true; // force a redraw
            }
        }

        return index;
    }
    
    /**
     * Squads are always cleared. The tile arrays are dropped only when reallyUnload is set, and
     * readMap or loadCompact must run again before the map is used.
     */
    public void unload(boolean reallyUnload) 
    {
        // unload all the squads
        for(int i = squads.size() - 1; i >= 0; i--) 
        {
            ((Squad) squads.elementAt(i)).clear();
            squads.removeElementAt(i);
        }
        if(reallyUnload)
        {
            tileIds = null;
            tileFlags = null;
            dirty = null;
        }
        System.gc();
    }
}
