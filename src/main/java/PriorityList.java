/*
 * Keeps strings in two parallel vectors, items and priorities, ordered by ascending priority
 * through insertSorted, with count tracking their shared length.
 */
import java.util.Vector;

public final class PriorityList
{
  Vector items = new Vector();
  
  Vector priorities = new Vector();
  
  private int index;
  
  private int count;
  
  PriorityList()
  {
    this.count = 0;
  }
  
  final int size()
  {
    return this.count;
  }
  
  final void clear()
  {
    this.count = 0;
    this.items.removeAllElements();
    this.priorities.removeAllElements();
  }
  
  final Object itemAt(int position)
  {
    return this.items.elementAt(position);
  }
  
  // 999 marks an entry added without a priority
  final void add(String text)
  {
    this.items.addElement(text);
    this.priorities.addElement(new Integer(999));
    this.count += 1;
  }
  
  /**
   * Inserts before the first entry with a strictly higher priority, so equal priorities keep their
   * insertion order; with priorities [1, 3, 999], a new 3 lands at position 2.
   */
  final void insertSorted(String text, int priority)
  {
    for (this.index = 0; this.index < this.count; this.index += 1) {
      if (((Integer)this.priorities.elementAt(this.index)).intValue() > priority)
      {
        this.items.insertElementAt(text, this.index);
        this.priorities.insertElementAt(new Integer(priority), this.index);
        this.count += 1;
        return;
      }
    }
    this.items.addElement(text);
    this.priorities.addElement(new Integer(priority));
    this.count += 1;
  }
}
