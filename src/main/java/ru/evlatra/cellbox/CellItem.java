package ru.evlatra.cellbox;

import javax.microedition.lcdui.Image;

import unnamed.IndexEntry;

/**
 * Item inside a list of records
 */
public class CellItem
{
    IndexEntry cell;
    Image icon;

    public CellItem(IndexEntry c)
    {
        cell = c;
        // Maps kind to an icon slot; the slot order differs from kind order, so both must change
        // together. Unknown kinds get no icon.
        switch (c.getKind())
        {
            case 0:
                icon = CellBox.images[CellBox.ICONTACT];
                break;
            case 1:
                icon = CellBox.images[CellBox.ILOGIN];
                break;
            case 2:
                icon = CellBox.images[CellBox.INOTE];
                break;
            case 3:
                icon = CellBox.images[CellBox.ICARD];
                break;
            default:
                icon = null;
                break;
        }
    }

    /**
     * Compare two cell items based on their key
     * @param anItem a cell to compare to
     * @param direction sort direction: 0 - none, 1 - ascending, 2 - descending
     * @return positive if greater, negative if less
     */
    public final int compare (CellItem anItem, int direction)
    {
        switch (direction)
        {
            case 1:
                if (anItem == null) return 1;
                // A null item sorts after in ascending order and before in descending order.
                return this.cell.getLabel().compareTo(anItem.cell.getLabel());
            case 2:
                if (anItem == null) return -1;
                return anItem.cell.getLabel().compareTo(this.cell.getLabel());
            default:
                if (anItem == null) return 0;
                // Direction 0 orders by record index, descending: a higher index compares as
                // smaller.
                return anItem.cell.getRecordIndex() - this.cell.getRecordIndex();
        }
    }

    public CellItem() {}
}
