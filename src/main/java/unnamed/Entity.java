package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Base type for anything rendered on the map (buildings, units, effects).
 */
public abstract class Entity
{
    /** Reference back to the game logic. */
    public StrategyGame game;

    /** Position and size in pixels. */
    public int left;

    public int top;

    public int width;

    public int height;

    /** Visibility flag. */
    public boolean visible;

    /** Entity type identifier. */
    public int typeId;

    /** Full health. */
    public int maxHitPoints;

    /** Current health; for a shot, the damage it deals. */
    public int hitPoints;

    public boolean selectable;

    public boolean active;

    public int level;

    public long timestamp;

    /** Creates a new entity with the provided bounds. */
    public Entity(int left, int top, int width, int height)
    {
        this.left  =left;
        this.top  =top;
        this.width  =width;
        this.height  =height;
        // New entities are visible and selectable, but inactive, with typeId 0.
        visible  =true;
        level  =0;
        selectable  =true;
    }

    /** Returns {@code true} when {@code value} lies within {@code [lower, upper]}. */
    public static boolean inRange(int lower, int upper, int value)
    {
        // Both bounds are inclusive.
        return(value >= lower) && (value <= upper);
    }

    /** Returns {@code true} when the bounding boxes intersect. */
    public boolean overlaps(Entity other)
    {
        return overlaps(other, 0);
    }

    /** Returns {@code true} when bounding boxes intersect including margin. */
    public boolean overlaps(Entity other, int margin)
    {
        // The other box's left edge must lie within this box widened by margin and stretched left
        // by the other's width, and likewise its top edge, so a surrounding box counts too.
        return inRange((left - margin - other.width) + 1, (left + margin + width) - 1, other.left) &&
                inRange((top - margin - other.height) + 1, (top + margin + height) - 1, other.top);
    }

    /** Returns {@code true} when the given point is inside the bounds. */
    public boolean containsPoint(int x, int y)
    {
        // Right and bottom edges are exclusive. With left 0 and width 10, x covers 0..9.
        return inRange(left, (left + width) - 1, x) && inRange(top, (top + height) - 1, y);
    }

    /** Returns the {@link #active} flag. */
    public boolean isActive()
    {
        return active;
    }

    /**
     * Optional animation hook for entities that use sprite sheets. Subclasses
     * may ignore or implement as needed.
     */
    public abstract void setPlaying(boolean playing);

    /** Loads entity specific information from the serialized state. */
    public abstract int readData(byte[] raw, int offset);

    /** Writes entity specific information to the serialized state. */
    public abstract int writeData(ByteArrayOutputStream buffer, int offset);

    /** Loads additional entity data from the serialized state. */
    public abstract int readExtras(byte[] raw, int offset);

    /** Peeks the entity type from a serialized blob. */
    public static int readTypeAt(byte[] raw, int offset)
    {
        // The type is the byte at offset+4. It is sign-extended, so a stored value above 127 reads
        // as negative.
        return raw[offset + 4];
    }

    /** Creates an entity for the given type identifier. */
    public static Entity create(int type)
    {
        Entity entity  =null;

        // Types below 100 are buildings and 100 and above are units. Any other value, such as 3 or
        // 105, returns null, and callers must handle that.
        switch (type)
        {

        case 0:
        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
            entity  =new Building(type);
            break;

        case 100:
            entity  =new Wanderer();
            break;

        case 101:
        case 102:
        case 103:
        case 104:
            entity  =new Hunter(type);
            break;
        }

        return entity;
    }
}
