/**
 * A singly linked node holding a position and a per-axis delta; total is recomputed as dx + dy
 * only when updateTotal is called.
 */
public final class LinkedNode
{
  public int x;
  public int y;
  public int dx = 0;
  public int dy = 0;
  public int total;
  public LinkedNode next;

  public LinkedNode()
  {
    this.x = 0;
    this.y = 0;
    this.total = 0;
  }

  public final void updateTotal()
  {
    this.total = this.dx + this.dy;
  }
}
