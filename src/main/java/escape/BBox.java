package escape;

/**
 * A collision box relative to its owner's position: x1,y1 is the top-left corner, x2,y2 the
 * bottom-right one, both inclusive.
 */
public class BBox
{
    public byte x1, y1, x2, y2;

    public BBox(byte x1, byte y1, byte x2, byte y2)
    {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }
}
