/**
 * The game's data tables, filled by MainCanvas.loadDataFile in the order of its file.
 */
public final class GameData {

    public static byte[][] rows;
    public static short[] indices;
    public static byte[][] codes;
    public static byte[][] masks;
    public static byte[][] flags;
}
