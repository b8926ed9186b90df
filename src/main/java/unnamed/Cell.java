package unnamed;

/**
 * Represents a board position used by the {@link Pathfinder}.
 */
public class Cell
{
    /** Tile column. */
    public byte col;

    /** Tile row. */
    public byte row;

    /**
     * When {@code true} cells are compared exactly, otherwise by 2x2
     * sections.
     */
    public boolean exact;

    /** Creates an empty cell at the origin. */
    public Cell()
    {
        col  =row  =0;
        exact  =true;
    }

    /**
     * Creates a new cell with an explicit position.
     *
     * @param col   column index
     * @param row   row index
     * @param exact whether exact comparisons are needed
     */
    public Cell(int col, int row, boolean exact)
    {
        // Coordinates are stored as bytes, so only -128..127 survive. For example, 200 becomes
        // -56.
        this.col  =(byte)col;
        this.row  =(byte)row;
        this.exact  =exact;
    }

    /** Returns the squared Euclidean distance to {@code other}. */
    public int distanceSquared(Cell other)
    {
        int dx  =col - other.col;
        int dy  =row - other.row;

        return dx * dx + dy * dy;
    }

    /** Returns {@code true} if {@code other} describes the same cell. */
    public boolean matches(Cell other)
    {
        if (exact)
            return(other.col == col) && (other.row == row);
        else
            return((other.col / 2) == (col / 2)) && ((other.row / 2) == (row / 2));
    }

    /**
     * Offers the neighbour in {@code direction} to the pathfinder unless it is
     * impassable or is the cell we came from.
     */
    private boolean tryDirection(Pathfinder pathfinder, TileMap map, Cell ignore, int direction)
    {
        boolean diagonal    =direction % 2 == 1;
        byte predCol        =-1;
        byte predRow        =-1;
        boolean established =false;

        if (ignore != null)
        {
            predCol    =ignore.col;
            predRow    =ignore.row;
        }

        int dx     =map.directionDx(direction);
        int dy     =map.directionDy(direction);
        // A placement cost of -1 marks an impassable neighbour.
        boolean accessible =
                map.placementCost(col + dx, row + dy, true, diagonal) != -1;

        // Only the position of the previous cell is compared. Its exact flag is ignored.
        if (accessible && !((predCol == col + dx) && (predRow == row + dy)))
        {
            established |=
                pathfinder.addSuccessor(new Cell(col + dx, row + dy, true));
        }
        return established;
    }

    /**
     * Expands every neighbour by consulting the current map layout.
     *
     * @param pathfinder search context
     * @param via        node used to reach the current cell (may be null)
     * @param map        tile map defining movement costs
     * @return {@code true} if at least one neighbour was discovered
     */
    public boolean expandAll(Pathfinder pathfinder, Cell via, TileMap map)
    {
        boolean added  =false;

        // Directions 0 to 7 are tried. Odd ones are diagonal.
        for (int i  =0; i < 8; i = i + 1)
            added|=tryDirection(pathfinder, map, via, i);
        return added;
    }

    /** Returns {@code true} if {@code other} refers to the same position. */
    public boolean sameCell(Cell other)
    {
        // Unlike matches, this also requires the same exact flag.
        return(col == other.col) && (row == other.row) && (exact == other.exact);
    }
}
