/*
 * Fixed-capacity table of slots kept in ascending priority order, each slot holding a code, a
 * priority and lists of keys and values. put() does nothing until reset() has set a capacity and
 * marked every slot empty with priority 999.
 */
import java.util.Vector;

final class SlotTable
{
  Vector[] keyLists;
  Vector[] valueLists;
  int[] codes;
  // 999 marks an empty slot
  int[] priorities;
  int capacity = 0;
  
  int index;
  
  int shiftIndex;
  
  final void reset(int size)
  {
    // Arrays are reallocated only when the size changes; otherwise only the priorities are
    // cleared.
    if (this.capacity != size)
    {
      this.keyLists = new Vector[size];
      this.valueLists = new Vector[size];
      this.codes = new int[size];
      this.priorities = new int[size];
      this.capacity = size;
    }
    for (this.index = 0; this.index < this.capacity; this.index += 1) {
      this.priorities[this.index] = 999;
    }
  }
  
  final void put(String key, int code, String value, int priority)
  {
    for (this.index = 0; this.index < this.capacity; this.index += 1) {
      // A slot with the same code and priority absorbs the new key and value, skipping duplicates.
      if ((code == this.codes[this.index]) && (priority == this.priorities[this.index]))
      {
        addUnique(this.keyLists[this.index], key);
        addUnique(this.valueLists[this.index], value);
        return;
      }
    }
    for (this.index = 0; this.index < this.capacity; this.index += 1) {
      // The new slot goes before the first slot with a higher priority, after any of equal
      // priority; if no slot has a higher priority, the entry is dropped.
      if (priority < this.priorities[this.index])
      {
        // shift the used slots after this one down by one
        for (this.shiftIndex = this.capacity - 1; this.shiftIndex > this.index; this.shiftIndex -= 1) {
          // In a full table the last slot is overwritten; for example, priorities [2, 5, 7] and a
          // new 4 give [2, 4, 5].
          if (this.priorities[(this.shiftIndex - 1)] < 999)
          {
            this.keyLists[this.shiftIndex] = this.keyLists[(this.shiftIndex - 1)];
            this.valueLists[this.shiftIndex] = this.valueLists[(this.shiftIndex - 1)];
            this.codes[this.shiftIndex] = this.codes[(this.shiftIndex - 1)];
            this.priorities[this.shiftIndex] = this.priorities[(this.shiftIndex - 1)];
          }
        }
        this.keyLists[this.index] = new Vector();
        this.valueLists[this.index] = new Vector();
        this.keyLists[this.index].addElement(key);
        this.valueLists[this.index].addElement(value);
        this.priorities[this.index] = priority;
        this.codes[this.index] = code;
        return;
      }
    }
  }
  
  private static void addUnique(Vector list, String text)
  {
    if (list.indexOf(text) < 0) {
      list.addElement(text);
    }
  }
}
