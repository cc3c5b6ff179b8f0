/*
 * Models a rectangular touch target that tracks press, drag and release and reports an int value
 * for each press inside it. Plain hotspots (kind 0) return the value given to the constructor.
 * Sloped ones (kind 1) split the box along its two diagonals and return one of four stored values,
 * chosen by the triangle that was hit. State is 0 when idle, 1 when pressed and 2 when dragging,
 * and drag offsets are measured from the latest press point.
 */
import javax.microedition.lcdui.Image;

public final class Hotspot
{
  private static int ZONE_NONE = 0;
  private static int ZONE_TOP = 1;
  private static int ZONE_RIGHT = 2;
  private static int ZONE_BOTTOM = 3;
  private int left;
  private int top;
  private int pressX;
  private int pressY;
  private int dragX;
  private int dragY;
  private int width;
  private int scale;
  private int height;
  private int offset;
  private int lastValue;
  private int[] values;
  private int id;
  private boolean enabled;
  private int state;
  private int kind;
  private boolean locked;
  /**
   * These arrays are static and shared by every hotspot; clearCache empties both.
   */
  private static Image[] images = new Image[30];
  private static String[] names = new String[30];

  public Hotspot(int x, int y, int width, int height, int lastValue, int id)
  {
    values = new int[4];
    pressX = -1;
    pressY = -1;
    scale = 0;
    offset = 0;
    kind = 0;
    locked = false;
    left = x;
    top = y;
    this.width = width;
    this.height = height;
    this.lastValue = lastValue;
    enabled = true;
    this.id = id;
    state = 0;
    kind = 0;
  }

  public Hotspot(int x, int y, int width, int height, int lastValue, int id, int valueNone, int valueBottom, int valueRight, int valueTop)
  {
    this(x, y, width, height, lastValue, id);
    kind = 1;
    scale = this.width;
    // Stores the height in fixed point with 10 fractional bits, matching the scaledY value below.
    offset = this.height << 10;
    values[0] = valueNone;
    values[ZONE_BOTTOM] = valueBottom;
    values[ZONE_RIGHT] = valueRight;
    values[ZONE_TOP] = valueTop;
  }

  public final boolean contains(int x, int y)
  {
    if (x < left || x >= (left + width) || y < top || y >= (top + height) || !enabled)
    {
      return false;
    }
    return true;
  }

  public final int press(int x, int y)
  {
    if (contains(x, y))
    {
      state = 1;
      pressX = x;
      pressY = y;
      switch (kind)
      {
        case 1:
        {
          // Kind 1 picks one of four values from where the point lies against two sloped lines
          int zone;
          if (!contains(x, y))
          {
            zone = -1;
          }
          else
          {
            int scaledY = ((y - top) << 10);
            x -= left;
            // offset + slope * x is the anti-diagonal from (0, height) to (width, 0), and negSlope
            // * x is the diagonal from (0, 0) to (width, height). For example, a 100 by 50 box
            // gives a slope of -512, and a press at (50, 40) relative to the corner lies past both
            // lines, so values[2] is returned.
            int slope = -offset / scale;
            int negSlope = -slope;
            if (scaledY >= (offset + (slope * x)) || scaledY >= (negSlope * x))
            {
              if (scaledY >= (offset + (slope * x)) && scaledY < (negSlope * x))
              {
                zone = ZONE_TOP;
              }
              else if (scaledY >= (offset + (slope * x)) && scaledY >= (negSlope * x))
              {
                zone = ZONE_RIGHT;
              }
              else if (scaledY < (offset + (slope * x)) && scaledY >= (negSlope * x))
              {
                zone = ZONE_BOTTOM;
              }
              else if (scaledY > (offset + (slope * x)))
              {
                zone = ZONE_RIGHT;
              }
              else
              {
                zone = 0;
              }
            }
            else
            {
              zone = 0;
            }
          }
          int index = zone;
          if (zone != -1)
          {
            // Index 0 is the top triangle, 1 the right, 2 the bottom and 3 the left, in screen
            // coordinates where y grows downward.
            lastValue = values[index];
          }
          break;
        }
        default:
        {
          break;
        }
      }
      return lastValue;
    }
    // Outside the box or while disabled, this returns -1 and leaves state unchanged.
    return -1;
  }

  public final void drag( int x, int y)
  {
    if (contains(x, y))
    {
      state = 2;
      // Offsets are relative to the last press, so a later press re-bases them.
      dragX = x - pressX;
      dragY = y - pressY;
    }
  }

  public final void release()
  {
    state = 0;
  }

  public static void clearCache()
  {
    for (int i = 0; i < names.length; i += 1)
    {
      names[i] = null;
      images[i] = null;
    }
  }

  public final int getState()
  {
    return state;
  }

  public final int getLastValue()
  {
    return lastValue;
  }

  public final void draw(GraphicsWrapper g)
  {

        g.getClipX();
        g.getClipY();
        g.getClipHeight();
        g.getClipHeight();
        // Only leaves the clip set to this box, so later drawing on g is confined to it.
        g.setClip( left, top, width, height);
  }

  public final int getDragDx()
  {
    // Reads 0 unless dragging, including right after a re-press sets state to 1.
    if (state != 2)
    {
      return 0;
    }
    return dragX;
  }

  public final int getDragDy()
  {
    if (state != 2)
    {
      return 0;
    }
    return dragY;
  }

  public final int getId()
  {
    return id;
  }

  public final void setLeft(int left)
  {
    this.left = left;
  }

  public final void setTop(int top)
  {
    this.top = top;
  }

  public final void setWidth(int width)
  {
    this.width = width;
  }

  public final void setHeight(int height)
  {
    this.height = height;
  }

  public final void lock(boolean lock)
  {
    locked = lock;
  }

  public final boolean isLocked()
  {
    return locked;
  }
}
