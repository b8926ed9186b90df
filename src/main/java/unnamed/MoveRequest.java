package unnamed;

import java.util.Vector;

/**
 * Represents an asynchronous request to compute a path between two cells.
 */
public class MoveRequest
{
    /** Requesting entity. */
    public Object owner;

    /** Starting cell. */
    public Cell from;

    /** Destination cell. */
    public Cell to;

    /** Result status set by the pathfinder. */
    public byte kind;

    /** Reconstructed path if available. */
    public Vector path;

    /** Creates a new move request. */
    public MoveRequest(Object owner, Cell from, Cell to)
    {
        this.owner  =owner;
        this.from  =from;
        this.to  =to;
        // kind becomes 0 when a path is found and 1 when the search fails. path is set only on
        // success and excludes the origin cell.
        path  =null;
    }
}
