/*
 * Draws one menu line as a shadowed label and, for kind 1, a check box that is filled while
 * checked. enable and disable change checked only for kind 1; every other kind only draws its
 * text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** menu item with an optional check box */
public class ToggleItem
{
  /** display text */
  public String label;
  /** item kind; 1 is a check box */
  public int kind;
  public boolean highlighted;
  public boolean checked;
  
  public ToggleItem(String t, int k)
  {
    label = t;
    kind = k;
    highlighted = false;
    // Starts checked, so a new check box is drawn filled until disable is called.
    checked = true;
  }
  
  public void enable()
  {
    switch(kind)
    {
      case 1: checked = true; break;
    }
  }
  
  public void disable()
  {
    switch(kind)
    {
      case 1: checked = false; break;
    }
  }
  
  public void paint(Graphics g, int x, int y, int w)
  {
    int color;
    if(highlighted) color = 0xfecb32;
    else color = 0xcb0000;
    g.setFont(Menu.menuFont);
                      
    // The label is drawn twice: first one pixel right and down in dark grey as a shadow, then in
    // the state colour on top.
    g.setColor(0x404040);
    g.drawString(label, x + 5, y + 3, Graphics.TOP | Graphics.LEFT);

    g.setColor(color);
    g.drawString(label, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
    
    switch(kind)
    {
      case 1: // check box
        g.drawRect(x + w - 15, y + 1, 10, 10);
        if(checked) g.fillRect(x + w - 13, y + 3, 7, 7);
      break;
    }
  }
}
