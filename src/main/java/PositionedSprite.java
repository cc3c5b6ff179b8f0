/**
 * Holds a sprite's world position, depth and image index, and draws it through GameLevel by
 * subtracting the level's scroll offsets and passing the grid cell (position divided by 10);
 * update does nothing here.
 */
public class PositionedSprite
	implements GameConstants
{
	
	// Position
	public int posX, posY, depth;
	
	// Display
	public int imageIndex = 0, state = 0, speed = 1;
	
    
    // Constructor
	public PositionedSprite()
	{
	}
	
	
	// Constructor
	public PositionedSprite( int posX, int posY, int z, int imageIndex )
	{
		// Position
		this.posX = posX;
		this.posY = posY;
		this.depth = z;
		
		// Display
		this.imageIndex = imageIndex;
	}
	
	
	public void draw( GraphicsWrapper g )
	{
		int realX = posX - GameLevel.scrollX;
		int realY = posY - GameLevel.scrollY;
		// Row comes from posY and column from posX, so posX 37 gives column 3.
		GameLevel.drawCell( g, imageIndex, realX, realY, posY / 10, posX / 10, true );
	}
	
	
	/**
	 * Maps 1, 2 and 4 to indexes 0, 1 and 2; any other value, such as 8 or 0, falls through to 3.
	 */
	public static int toDirectionIndex ( int dir )
	{
		int dirIndex;
		
		if ( dir == 1 ) {
			dirIndex = 0;
		}
		else if( dir == 2 ) {
			dirIndex = 1;
		}
		else if( dir == 4 ) {
			dirIndex = 2;
		}
		else  {
			dirIndex = 3;
		}
		
		return dirIndex;
	}
	
	
	public void update( GraphicsWrapper g ) {}
	
}
