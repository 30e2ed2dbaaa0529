import java.util.Vector;

/**
 * Growable list of objects (an item's commands, a container's children, queued items), kept in a
 * Vector because CLDC has no list classes.
 */
public class CommandSet
{

    public void add(Object o)
    {
        elements.addElement(o);
    }

    public void insert(int index, Object o)
    {
        // index may run from 0 to size(). Anything else makes the Vector throw.
        elements.insertElementAt(o, index);
    }

    public Object get(int index)
    {
        return elements.elementAt(index);
    }

    public Object remove(int index)
    {
        Object o = elements.elementAt(index);
        elements.removeElementAt(index);
        return o;
    }

    /**
     * Returns whether something was removed.
     */
    public boolean remove(Object o)
    {
        // Only the first equal element is removed.
        return elements.removeElement(o);
    }

    public boolean contains(Object o)
    {
        return elements.contains(o);
    }

    public int size()
    {
        return elements.size();
    }

    /**
     * Fills the given array, which must hold size() entries, and returns it.
     */
    public Object[] toArray(Object array[])
    {
        // An array that is too small makes copyInto throw. Entries past size() in a larger array
        // are left untouched.
        elements.copyInto(array);
        return array;
    }

    private final Vector elements = new Vector();

}
