/*
 * Collects RecordPair objects in insertion order in a package-visible Vector.
 */
package unnamed;

import java.util.Vector;

final class ItemList {
    Vector items = new Vector();

    final void add(RecordPair pair) {
        items.addElement(pair);
    }
}
