package badgemodel;

/** Where an image buffer shows on a badge page. */
public class ImageConfig {
    public int id;
    public int x;
    public int y;
}
