/*
 * Holds a group of entities decoded from a byte array. read skips a four-byte header and takes a
 * big-endian 16-bit index. It then builds members while tag-2 records follow, and each member
 * parses itself and returns the next offset.
 */
package unnamed;

import java.util.Vector;

public class Squad 
{
	private TileMap owner;
    public String name, label;
    public int index;
    private Vector members;
    
    public Squad(TileMap theOwner)
    {
      owner = theOwner;
      index = 0;
      members = new Vector();
    }
    
    public Entity getMember(int index)
    {
      return (Entity)members.elementAt(index); 
    }
    
    public int getMemberCount()
    {
      return members.size(); 
    }
    
    public int read(byte[] data, int startPos) 
    {
        int count = 0;
        startPos += 4;
        name = "";
        // The index is two bytes, high byte first: bytes 1 and 4 give index 260.
        index = Assets.unsigned(data[startPos]) * 256 + Assets.unsigned(data[startPos + 1]);
        startPos += 2;
        // read units and append them to the member list
        while(startPos < data.length - 1 && TileMap.readTag(data, startPos) == 2)
        {
        	Entity unit = Entity.create(Entity.readTypeAt(data, startPos));
        	unit.game = owner.context;
        	startPos = unit.readData(data, startPos);
        	members.addElement(unit);
        }
        return startPos;
    }
    
    public void clear()
    {
      members.removeAllElements();
      // The list reference becomes null here, so no getMember or getMemberCount call may follow
      // clear.
      members = null;
      System.gc();
    }
}
