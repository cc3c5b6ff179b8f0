/*
 * Forwards drawing calls to one wrapped MIDP Graphics object. The image draws print any exception
 * instead of throwing it, and the reset helpers return stroke style, clip, translation and colour
 * to defaults. Every method acts directly on that one Graphics, so settings such as clip and
 * colour carry over between calls until a reset method is used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Thin wrapper around J2ME's Graphics; drawing code takes a
 * GraphicsWrapper instead of a raw Graphics.
 */
public final class GraphicsWrapper
{
  private Graphics graphics;
  /**
   * Used by resetState as the stroke style; 0 is the value of Graphics.SOLID.
   */
  public static int MODE_NORMAL = 0;
  public static int MODE_INVERTED = 1;

  public GraphicsWrapper(Graphics graphics)
  {
    this.graphics = graphics;
  }

  public final void setClip( int x, int y, int width, int height )
  {
    graphics.setClip( x, y, width, height );
  }

  public final int getClipX()
  {
    return graphics.getClipX();
  }

  public final int getClipY()
  {
    return graphics.getClipY();
  }

  public final int getClipWidth()
  {
    return graphics.getClipWidth();
  }

  public final int getClipHeight()
  {
    return graphics.getClipHeight();
  }

  public final void setColor(int color)
  {
    graphics.setColor( color );
  }

  public final void fillRect( int x, int y, int width, int height )
  {
    graphics.fillRect( x, y, width, height );
  }

  public final void drawLine( int x1, int y1, int x2, int y2 )
  {
    graphics.drawLine( x1, y1, x2, y2 );
  }

  public final void drawRect( int x, int y, int width, int height )
  {
    graphics.drawRect( x, y, width, height );
  }

  public final void fillCircle( int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    // Always draws the full 0 to 360 degree arc, which gives a filled ellipse inside the width by
    // height box.
    graphics.fillArc( x, y, width, height, 0, 360 );
  }

  public final void drawCircle( int x, int y, int width, int height, int startAngle, int arcAngle )
  {
    graphics.drawArc( x, y, width, height, 0, 360 );
  }

  public final void drawImage( Image image, int x, int y )
  {
    try
    {
      // TOP | LEFT places the image's top-left corner at (x, y).
      graphics.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void drawImageAnchored(Image image, int x, int y, int anchor)
  {
    try
    {
      graphics.drawImage(image, x, y, anchor);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void setStrokeStyle(int style)
  {
    graphics.setStrokeStyle( style );
  }

  public final void drawRegion(Image image, int xSource, int ySource, int width, int height, int transform, int xDest, int yDest, int anchor)
  {
    graphics.drawRegion( image, xSource, ySource, width, height, transform, xDest, yDest, anchor );
  }

  public final void resetState()
  {
    graphics.setStrokeStyle( MODE_NORMAL );
  }

  public final void resetClip()
  {
    // Sets a clip from the origin with the largest possible extent, so it covers the whole
    // drawable area.
    graphics.setClip( 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE );
  }

  public final void resetTranslation()
  {
    // translate is relative in MIDP, so adding the negated current offsets brings the translation
    // back to zero.
    graphics.translate( -graphics.getTranslateX(), -graphics.getTranslateY() );
  }

  public final void resetColor()
  {
    graphics.setColor( 0 );
  }

  public static final void collectGarbage()
  {
    try
    {
      System.gc();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }
}
