/**
 * Base class for things drawn at a world position, shifted by the camera.
 */
public class Sprite implements Constants
{

    public int worldX;
    public int worldY;
    public int frame;
    public int spriteIndex = 0;
    public int flags = 0;
    public int layer = 1;

    public Sprite(int xPos, int yPos, int frameNum, int spriteIdx)
    {
      this.worldX = xPos;
      this.worldY = yPos;
      this.frame = frameNum;
      this.spriteIndex = spriteIdx;
    }

    public Sprite()
  {
  }


    public void draw(GraphicsWrapper gw)
    {
      // Screen position is world position minus the camera offset stored statically in GameBoard,
      // so all sprites follow the same camera.
      int screenX = this.worldX - GameBoard.camX;
      int screenY = this.worldY - GameBoard.camY;
      GameBoard.drawTile( gw, this.spriteIndex, screenX, screenY );
    }


  /**
   * Does nothing in this class, so calling it on a plain Sprite has no effect.
   */
  public void update(GraphicsWrapper gw)
    {
    }
}
