/**
 * Two six-int rows that share their middle values; SpriteManager inherits both by implementing
 * this interface.
 */
public interface LayoutConstants2 {
    public static int[] defaultRect = { 0, 316, 90, 35, 0, 0 };
    public static int[] altRect     = { 150, 316, 90, 35, 1, 1 };
}
