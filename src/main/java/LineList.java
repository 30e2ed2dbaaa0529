/**
 * The growable list TextUtils collects split and wrapped lines in.
 */
public class LineList extends CommandSet
{
}
