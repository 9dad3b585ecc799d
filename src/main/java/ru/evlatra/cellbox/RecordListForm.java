/*
 * Home list of all stored records, built from the index entries that CellBox.cs loads, each
 * wrapped in a CellItem. refresh sorts the items by the current sort mode, fills the list, and
 * restores the highlighted row. Sort mode and selected row are static and are also kept in the
 * config, so later lists start from the same state. commandAction opens the screen for the
 * selected record's kind, or handles add, delete, sort, about and quit.
 */
package ru.evlatra.cellbox;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.IndexEntry;

public final class RecordListForm extends List 
  implements CommandListener {

  private Vector records;
  private IndexEntry sources[];
  /**
   * Static, so every new list created when a form closes starts from the last row; it is also read
   * from and written to the config's second value.
   */
  private static int selectedIndex;
  /**
   * Set to 1, 2 and 0 by the SORT_ASC, SORT_DESC and UNSORTED commands, kept as the config's first
   * value, and passed to CellItem.compare.
   */
  private static int sortMode = 0;

  private Command addCommand = new Command(Messages.getMessage("ADD"),
    Command.ITEM, 1);
  private Command deleteCommand = new Command(Messages.getMessage("DELETE"),
    Command.ITEM, 2);
  private Command sortAscCommand = new Command(Messages.getMessage("SORT_ASC"),
    Command.ITEM, 3);
  private Command sortDescCommand = new Command(Messages.getMessage("SORT_DESC"),
    Command.ITEM, 3);
  private Command unsortedCommand = new Command(Messages.getMessage("UNSORTED"),
    Command.ITEM, 3);
  private Command aboutCommand = new Command("About CellBox",
    Command.ITEM, 4);
  private Command quitCommand = new Command(Messages.getMessage("QUIT"),
    Command.EXIT, 1);
  private Command showCommand = new Command(Messages.getMessage("SHOW"),
    Command.OK, 1);

  /**
   * Creates a new instance of RecordListForm
   */
  public RecordListForm() {
    super(Messages.getMessage("RECORDS"), List.IMPLICIT); 
    
    DisplayManager dm = CellBox.getDisplayManager(); 
    // Each new list makes itself the display manager's home screen.
    dm.setHome(this);

    try {
      sortMode = CellBox.cellbox.getConfig().getFirst();
      selectedIndex = CellBox.cellbox.getConfig().getSecond();
      // Each index entry becomes one CellItem, in the same order as the index until refresh sorts
      // records.
      sources = CellBox.cs.loadIndices();
      records = new Vector();
      for (int i = 0; i < sources.length; i++) {
        records.addElement(new CellItem(sources[i]));
      }
      setCommandListener(this);
      setSelectCommand(showCommand);
      addCommand(quitCommand);
      // Delete is offered only when records exist at construction time.
      if (records.size() > 0) {
        addCommand(deleteCommand);
      }
      addCommand(addCommand);
      addCommand(aboutCommand);
      setTicker(null);
      setFitPolicy(List.TEXT_WRAP_ON);
      refresh();
    } catch(AppException e) {
      e.printStackTrace();
      // The list stays empty but can still be left: commandAction reads records on every command.
      records = new Vector();
      setCommandListener(this);
      addCommand(quitCommand);
    }
  }
  
  // Display current set of records in the list
  private void refresh() {

    String selectedString = null;
    // store previous selected item
    if (size() > 0 && (selectedIndex >= 0 || selectedIndex < size())) {
      // The row is matched again by its label after sorting, because sorting can move it to
      // another index.
      selectedString = getString(selectedIndex);
    }

    // sort records vector
    int selected = 0;

    if (!records.isEmpty()) {
      quickSort(records, 0, records.size() - 1, sortMode);
    }

    // display records in the list
    deleteAll();
    for (int i = 0; i < records.size(); i++) {
      CellItem pr = (CellItem) records.elementAt(i);
      append(pr.cell.getLabel(), pr.icon);

      // restore selected item
      if (selectedString != null && selectedString.compareTo(getString(i)) == 0) {
        setSelectedIndex(i, true);
        selectedIndex = i;
        selected = 1;
      }
    }

    int listSize = size();

    // Without a match the old index is clamped: index 7 in a 5-row list becomes 4. An empty list
    // gives -1 and then 0, and nothing is selected.
    if (selected == 0) {
      selectedIndex = selectedIndex < listSize ? 
        selectedIndex : listSize - 1;
      selectedIndex = selectedIndex < 0 ? 0 : selectedIndex;
      if (listSize > 0) {
        setSelectedIndex(selectedIndex, true);
      }
    }

    // Only the command for the next mode in the cycle 0, 1, 2, 0 is shown, after removing the one
    // for the previous mode.
    if (sortMode == 1) {
      removeCommand(sortAscCommand);
      addCommand(sortDescCommand);
    } else if (sortMode == 2) {
      removeCommand(sortDescCommand);
      addCommand(unsortedCommand);
    } else if (sortMode == 0) {
      removeCommand(unsortedCommand);
      addCommand(sortAscCommand);
    }

    // The title shows the record count followed by a padded localized word.
    setTitle(records.size() + Messages.getPaddedMessage("_RECORDS"));
  }

  // Quick sort for vector based on Hoare's partitioning algorithm 
  private void quickSort(Vector v, int first, int last, int order){
    // Sorts v from first to last in place by CellItem.compare under the given order. left and
    // right scan inward, stopping at items not below and not above the pivot. Such pairs are
    // swapped, and lIndex and rIndex record where the left and right parts end. The two recursive
    // calls then sort first to lIndex and rIndex to last.
    int left = first;
    int right = last;

    CellItem pivot = (CellItem) v.elementAt((first + last) / 2);
    int lIndex = first - 1;
    int rIndex = last + 1;

    while (lIndex + 1 < rIndex) {
      CellItem lp = (CellItem) v.elementAt(left);
      for (; left < rIndex & lp.compare(pivot, order) < 0;
        left++, lp = (CellItem) v.elementAt(left)) {
        lIndex = left;
      }
      CellItem rp = (CellItem) v.elementAt(right);
      for (; lIndex <= right & rp.compare(pivot, order) > 0;
        right--, rp = (CellItem) v.elementAt(right)) {
        rIndex = right;
      }
      if (left == right) {
        lIndex = left;
      } else if (left < right) {
        // A stopped pair is swapped only when lp does not compare below rp.
        if (lp.compare(rp, order) < 0)
          continue;
        v.setElementAt(rp, left);
        v.setElementAt(lp, right);
        rIndex = right;
        lIndex = left;
        left++;
        right--;
      }
    }
    if (first < lIndex) {
      quickSort(v, first, lIndex, order);
    }
    if (rIndex < last) {
      quickSort(v, rIndex, last, order);
    }
  }

  // ***************************************************************
  // Interface CommandListener
  // ***************************************************************
  public final void commandAction(Command c, Displayable s) {
    int type = c.getCommandType();
    CellItem item = null;
    DisplayManager dm = CellBox.getDisplayManager();

    selectedIndex = getSelectedIndex();
    // The raw selection is stored in the config before clamping, so an empty list stores -1.
    CellBox.cellbox.getConfig().setSecond(selectedIndex);

    if (selectedIndex == -1) {
      selectedIndex = 0;
    }

    String caption = c.getLabel();
    // item stays null when the list is empty.
    if (selectedIndex < records.size())
      item = (CellItem) records.elementAt(selectedIndex);
  
    // update selected index value 
    selectedIndex = getSelectedIndex();
  
    // dispatch on command type
    switch (type) {
      case Command.OK:
        Displayable f = null;

        // open the screen matching the selected record's kind
        try {
          // The record's kind picks the screen: 0 contact, 1 login, 2 note, 3 card; any other kind
          // opens nothing.
          switch (item.cell.getKind()) {
            case 0: 
              f = new ContactInfoForm(item);
              break;
            case 1: 
              f = new LoginInfoForm(item);
              break;
            case 2: 
              f = new NoteEditor(item);
              break;
            case 3: 
              f = new CardForm(item);
              break;
          }
        } catch (AppException ex) {
          // A screen that fails to build shows an error alert, and f stays null so nothing else is
          // pushed.
          dm.pushScreen(new MessageAlert(AlertType.ERROR, ex));
        }
       
        if(f != null)
          dm.pushScreen(f);

        return;
      case Command.ITEM:
        // The sort labels are checked in turn. Each sets the mode, stores it in the config,
        // resorts through refresh, and swaps in the command for the next mode.
        if (caption.compareTo(Messages.getMessage("SORT_ASC")) == 0) {
          sortMode = 1;
          CellBox.cellbox.getConfig().setFirst(sortMode);
          refresh();
          removeCommand(sortAscCommand);
          addCommand(sortDescCommand);
        }
        if (caption.compareTo(Messages.getMessage("SORT_DESC")) == 0) {
          sortMode = 2;
          CellBox.cellbox.getConfig().setFirst(sortMode);
          refresh();
          removeCommand(sortDescCommand);
          addCommand(unsortedCommand);
        }
        if (caption.compareTo(Messages.getMessage("UNSORTED")) == 0) {
          sortMode = 0;
          CellBox.cellbox.getConfig().setFirst(sortMode);
          refresh();
          removeCommand(unsortedCommand);
          addCommand(sortAscCommand);
        }
        if (caption.compareTo(Messages.getMessage("ADD")) == 0) {
          dm.pushScreen(new TemplateForm());
          return;
        } 
        if (caption.compareTo(Messages.getMessage("DELETE")) == 0) {
          dm.pushScreen(new MessageAlert(item));
          return;
        } 
        // The About label is a fixed English string, so it is matched literally and not through
        // Messages.
        if (caption.compareTo("About CellBox") == 0) {
          dm.pushScreen(new HelpScreen(1));
          return;
        } 

        break;

      case Command.EXIT:
        // Quit does not exit directly; it pushes a confirmation alert.
        dm.pushScreen(new MessageAlert(
          Messages.getMessage("ARE_YOU_SURE"), true, false, null));
        break;
    } 
  }
}
