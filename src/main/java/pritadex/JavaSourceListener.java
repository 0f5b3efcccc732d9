package pritadex;

/**
 * Told each time a JavaSourceInfo has parsed its source again.
 */
public interface JavaSourceListener
{
    void wasReparsed(JavaSourceInfo sourceInfo, String fileName);
}
