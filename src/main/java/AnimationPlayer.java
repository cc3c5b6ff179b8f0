/**
 * Plays one animation from a SpriteSheet. State: current animation
 * (animIndex), current frame (position), length, frames remaining in the
 * pass, loop count, and flags for whether it's running, playing
 * backwards, or repeating without end.
 */
public final class AnimationPlayer
{
  private SpriteSheet source;
  private int offsetX;
  private int offsetY;
  /**
   * Index of the piece being shown; it counts up from first in the forward modes and down from
   * first in reverse mode.
   */
  private int position;
  private int length;
  /**
   * Steps left before the pass wraps; it is set to length at each start and at each wrap.
   */
  private int remaining;
  private int first;
  private int last;
  /**
   * Calls spent on the current piece; advance moves on once this reaches the piece's getPartY
   * count minus one.
   */
  private int frameIndex;
  private boolean active;
  private int animIndex;
  private boolean pingPong;
  private int loopsLeft;
  private boolean reversed;

  // Constructor... accepts a SpriteSheet
  public AnimationPlayer( SpriteSheet source )
  {
    this.source = source;
  }

  // Repeats the animation until stopped
  public final void startPingPong(int index, boolean enabled)
  {
    first = 0;
    last = (source.getSeqPieceCount(index) - 1);
    active = true;
    reversed = false;
    animIndex = index;
    pingPong = true;
    loopsLeft = 0;
    position = first;
    first = first;
    last = last;
    frameIndex = 0;
    length = ((last - first) + 1);
    remaining = length;
    return;
  }

  public final void startLoop(int index, int count)
  {
    first = 0;
    last = (source.getSeqPieceCount(index) - 1);
    active = true;
    reversed = false;
    animIndex = index;
    pingPong = false;
    // advance decrements this after each pass and stops once it goes negative, so count 0 plays
    // one pass and count 2 plays three.
    loopsLeft = count;
    position = first;
    first = first;
    last = last;
    frameIndex = 0;
    length = ((last - first) + 1);
    remaining = length;
    return;
  }

  public final void startReverse(int index, int count)
  {
    // Starts at the highest piece and steps down to 0, so first and last are swapped relative to
    // startLoop.
    first = (source.getSeqPieceCount(index) - 1);
    last = 0;
    active = true;
    reversed = true;
    animIndex = index;
    pingPong = false;
    loopsLeft = count;
    position = first;
    first = first;
    last = last;
    frameIndex = 0;
    length = ((first - last) + 1);
    remaining = length;
    return;
  }

  public final boolean isActive()
  {
    return active;
  }

  public final boolean atEnd()
  {
    if (position == last)
    {
      return true;
    }
    return false;
  }

  public final boolean atStart() {
    if (position == first)
    {
      return true;
    }
    return false;
  }

  public final void advance() {
    if (!active)
    {
      return;
    }
    // Holds each piece for the number of calls given by getPartY: with a value of 3 the piece is
    // shown on three calls, and with 1 or less it steps on every call.
    if (frameIndex < (source.getPartY(animIndex, position) - 1))
    {
      frameIndex += 1;
      return;
    }
    frameIndex = 0;
    if (reversed)
    {
      position -= 1;
    }
    else
    {
      position += 1;
    }
    remaining -= 1;
    if (remaining <= 0)
    {
      // Clamps the overshoot: with 4 pieces played forward, the fourth step leaves position at 4
      // and this puts it back to 3, which a stopped player keeps showing.
      position = last;
      if (!pingPong)
      {
        loopsLeft -= 1;
        if (loopsLeft < 0)
        {
          active = false;
          return;
        }
        frameIndex = 0;
        position = first;
        remaining = length;
        return;
      }
      frameIndex = 0;
      position = first;
      remaining = length;
    }
  }

  public final void stop()
  {
    active = false;
  }

  public final void draw( GraphicsWrapper g )
  {
    source.draw( g, animIndex, position, offsetX, offsetY);
  }

  public final void setOffset(int x, int y)
  {
    offsetX = x;
    offsetY = y;
  }

  public final int getPosition()
  {
    if (reversed)
    {
      // In reverse mode this reports progress from the start, so with length 5 a position of 4
      // reads as 0.
      return (length - position) - 1;
    }
    return position;
  }

  public final int getAnimIndex()
  {
    return animIndex;
  }

  public final int getFrameIndex()
  {
    return frameIndex;
  }
}
