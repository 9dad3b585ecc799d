/*
 * Browses folders as a chain of implicit lists, one per level, for a chosen purpose: export,
 * backup, restore or plain opening. The public constructor resets the shared state and lists the
 * top level. Choosing a folder pushes the current index and the folder URL onto two static stacks
 * and pushes a new list for that folder, and Back pops both stacks. Mode, sort order, last
 * selection and the stacks are static, so every list in the chain reads and changes the same
 * values. refresh sorts the listing with quickSort, redraws the names, keeps the earlier selection
 * where it can and shows the command for the next sort order.
 */
package ru.evlatra.cellbox;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.FileEntry;
import unnamed.FileListing;
import unnamed.IndexEntry;

public final class FolderList extends List implements CommandListener {

    
//---<fields and constants>---
    
    private static int lastSelected;
    /**
     * Holds Integer indices of the rows chosen in each parent list, pushed when a folder is
     * entered; setup checks whether it is empty to decide whether Back is needed.
     */
    private static Stack selectionHistory;
    /**
     * Holds the URLs of the folders entered, in step with selectionHistory; its top is the URL of
     * the folder being listed.
     */
    private static Stack pathHistory;
    /**
     * 0 is unsorted, 1 ascending and 2 descending, as set by the sort commands; the field is
     * static, so a child list sorts like its parent.
     */
    private static int sortOrder = 0;
    
    // indicates folder list processing mode
    private static int mode = 1; 
    
    /**
     * The three sort commands share one type and priority; refresh keeps only one of them in the
     * menu, the one for the next order in the cycle unsorted, ascending, descending.
     */
    private Command sortAscCommand = new Command(Messages.getMessage("SORT_ASC"), Command.ITEM, 3);
    private Command sortDescCommand = new Command(Messages.getMessage("SORT_DESC"), Command.ITEM, 3);
    private Command unsortedCommand = new Command(Messages.getMessage("UNSORTED"), Command.ITEM, 3);
    private Command backCommand = new Command(Messages.getMessage("BACK"), Command.BACK, 1);
    private Command cancelCommand = new Command(Messages.getMessage("CANCEL"), Command.EXIT, 2);
    
    /**
     * setup makes only one of these OK commands the select command, chosen by mode.
     */
    private Command exportCommand = new Command(Messages.getMessage("EXPORT"), Command.OK, 1);
    private Command backupCommand = new Command(Messages.getMessage("BACKUP"), Command.OK, 1);
    private Command saveCommand = new Command(Messages.getMessage("SAVE"), Command.ITEM, 1);
    private Command openCommand = new Command(Messages.getMessage("OPEN"), Command.OK, 1);
    
    /**
     * Holds the entries of the listed folder; refresh reorders them and reads them back by index.
     */
    private FileListing listing;
    private int depth;


//---<creation>---    
    
    public FolderList(int depth, IndexEntry entry, int mode) {
    
        // IMPLICIT makes choosing a row fire the select command set in setup.
        super(Messages.getMessage("Folder"), Choice.IMPLICIT);    
        // A fresh browse starts with empty stacks and lists the top level, with depth 0 and a null
        // path.
        selectionHistory = new Stack();
        pathHistory = new Stack();
        
        FolderList.mode = mode;
        
        setup(0, null);
    }
    
    
    /**
     * Builds the list for a subfolder; it keeps the stacks and mode left by the parent list.
     */
    private FolderList(int depth, String path) {
    
        super(Messages.getMessage("Folder"), Choice.IMPLICIT);
        setup(depth, path);
    }


    private void setup(int depth, String path) {
        
        this.depth = depth;
        
        // select appropriate select command for current mode 
        if(mode == 2) {
        
            // Modes 1 and 4 open, 2 exports and 3 backs up; any other mode sets no select command.
            setSelectCommand(exportCommand);
        } else
            
            if(mode == 3) {
            
                setSelectCommand(backupCommand);
        } else
            
            if(mode == 4) {
            
                setSelectCommand(openCommand);   
        } else 
            
            if(mode == 1) {
            
                setSelectCommand(openCommand);
        }

        // Reset so that refresh selects the first row of a new list, which has no earlier
        // selection to keep.
        lastSelected = 0;
        // let's try to set up everything
        try {

            // set command listener and create commands
            setCommandListener(this);
            
            // The parent pushed onto selectionHistory before building this list, so a non-empty
            // stack means there is a level to go back to.
            if( ! selectionHistory.empty() ) {
            
                addCommand(backCommand);
            }
            
            addCommand(cancelCommand);

            // list folder contents
            setTicker(null);
            setFitPolicy(Choice.TEXT_WRAP_ON);
            
            // A null path lists the top level; a failing listing ends in AppException, which a
            // parent list catches to undo its pushes.
            listing = FileListing.listDirectory(path);
            
            refresh();
            
            // Save is offered only in backup mode, so a backup can be made into the current
            // folder.
            if(mode == 3) {
            
                addCommand(saveCommand);
            }
        } catch (Exception e) {
        
            throw new AppException(e);        
        }
    }
    
    
    
    
    /**
     * Sets the shared mode to 4, so lists built afterwards open files in RestoreForm; lists
     * already on screen keep the commands they were built with.
     */
    public static void selectOpenMode(int mode) {
    
        FolderList.mode = 4;
    }
    


//---<refill>---    
    
    private void refresh() {
    
        // save current selection (if any)
        String currentSelection = null;
        // Remembers the name at lastSelected so the same entry can be found again after sorting.
        if( (size() > 0) && (lastSelected >= 0 || lastSelected < size())) {
        
            currentSelection = getString(lastSelected);
        } 
        boolean exists = false;
        
        // sort entries
        Vector sortedVector = listing.getEntries();
        
        // Sorting is skipped for an empty listing, where end would be -1.
        if( ! sortedVector.isEmpty()) {
        
            quickSort(sortedVector, 0, sortedVector.size() - 1, sortOrder);
        }

        // display sorted list of entries
        deleteAll();
        // Rows follow the listing's order after sorting, and a row whose name equals the
        // remembered one is selected again.
        for(int index = 0; index < listing.size(); index++) {
        
            FileEntry entry = listing.getEntry(index);
        
            append(entry.getName(), null);
            
            // restore selection
            if( currentSelection != null && 
                currentSelection.compareTo(getString(index)) == 0) {
            
                setSelectedIndex(index, true);
                lastSelected = index;
                exists = true;
            }
        }
         
        
        // is selected item removed?
        int entries = size(); 
        // When the remembered name is gone, the old index is clamped into the list: with 5 rows an
        // index of 7 becomes 4, and an empty list gives -1, raised to 0, with nothing selected.
        if( ! exists ) {
        
            if(lastSelected >= entries) {
            
                lastSelected = entries - 1;
            }
            if(lastSelected < 0) {
            
                lastSelected = 0;
            }

            // select item beneath the current or the last one
            if(entries > 0) {
        
                setSelectedIndex(lastSelected, true);
            }
        }
        
        // if mode is changed - set values accordingly
        if(sortOrder == 1) {
            
            // removeCommand ignores a command that is not on the screen, so only the command for
            // the next order is swapped in.
            removeCommand(sortAscCommand);
            addCommand(sortDescCommand);
        }
        else if(sortOrder == 2) {
        
            removeCommand(sortDescCommand);
            addCommand(unsortedCommand);
        }
        else if(sortOrder == 0) {
        
            removeCommand(unsortedCommand);
            addCommand(sortAscCommand);
        }
          
        // Sets the title to the entry count followed by the padded file-count text.
        setTitle(listing.size() + Messages.getPaddedMessage("_FILE(S)"));
    }


//---<events>---    
    
    public final void commandAction(Command command, Displayable display) {
        
        int commandType = command.getCommandType();
        FileEntry selectedEntry = null;
        DisplayManager manager = CellBox.getDisplayManager();
        
        // With no selection the first row is used, and for an empty listing selectedEntry stays
        // null.
        int selectedIndex = getSelectedIndex();
        if(selectedIndex == -1) {
        
            selectedIndex = 0;
        }
        
        String label = command.getLabel();
        
        // get selected entry
        if( selectedIndex < listing.size()) {
        
            selectedEntry = listing.getEntry(selectedIndex);
        }
        
        // Keeps the raw selection, which can be -1.
        lastSelected = getSelectedIndex();        
        
        switch(commandType) {
            
            // exit
            case Command.EXIT:
                
                manager.goHome();
                
                break;
                
            case Command.BACK:
                
                // Restores the index saved when this folder was entered, drops its URL and returns
                // to the parent list.
                lastSelected = ( (Integer) selectionHistory.pop()).intValue();
                pathHistory.pop();
                manager.popScreen();
                
                break;
                
            case Command.ITEM:
                
                // sort asc
                if(label.compareTo(Messages.getMessage("SORT_ASC")) == 0) {
                
                    // Each sort command writes the new order to the shared field and to the config
                    // through setFirst, then redraws the list.
                    sortOrder = 1;
                    CellBox.cellbox.getConfig().setFirst(sortOrder);
                    refresh();
                    
                    removeCommand(sortAscCommand);
                    addCommand(sortDescCommand);
                }
                
                // sort desc
                else if(label.compareTo(Messages.getMessage("SORT_DESC")) == 0) {
                
                    sortOrder = 2;
                    CellBox.cellbox.getConfig().setFirst(sortOrder);
                    refresh();
                    
                    removeCommand(sortDescCommand);
                    addCommand(unsortedCommand);
                }
           
                // no sort
                else if(label.compareTo(Messages.getMessage("UNSORTED")) == 0) {
                
                    sortOrder = 0;
                    CellBox.cellbox.getConfig().setFirst(sortOrder);
                    refresh();
                    
                    removeCommand(unsortedCommand);
                    addCommand(sortAscCommand);
                } 
                
                // cancel operation
                else if(label.compareTo(Messages.getMessage("CANCEL")) == 0) {
                
                    manager.goHome();
                    
                    break;
                } 
                else if(label.compareTo(Messages.getMessage("SAVE")) == 0) {
                
                    if(mode == 3) {
                    
                        String destFolder = null;                    
                    
                        // With nothing selected, the backup goes to the folder being listed: its
                        // URL is cut after the last '/', so a path ending in "/docs/" is kept
                        // whole and "a/b/c" becomes "a/b/".
                        if(selectedEntry == null) {
                        
                            // The root level has no folder to save into.
                            if(pathHistory.empty()) {
                            
                                break;
                            }
                            String currentPath = (String) pathHistory.peek();
                        
                            int index = currentPath.lastIndexOf('/');
                        
                            destFolder = currentPath.substring(0, index + 1);
                        } else {
                        
                            // Otherwise the folder that holds the selected entry is used.
                            destFolder = selectedEntry.getParentUrl();
                        }
                        
                        CellBox.getDisplayManager().pushScreen(
                            new BackupScreen(destFolder));
                    }
                }
                
                break;
                
            case Command.OK:
                
                // An empty folder has no entry to act on.
                if(selectedEntry == null) {
                
                    break;
                }
                // The index and URL are pushed before the child list is built, because its setup
                // reads selectionHistory to decide on Back.
                if(selectedEntry.isDirectory()) {
                
                    // preserve indices
                    selectionHistory.push(new Integer(lastSelected));
                    pathHistory.push(selectedEntry.getUrl());
                    
                    // display internals of chosen folder
                    lastSelected = 0;
                    
                    FolderList list = null;
                    try {

                        list = new FolderList( depth, selectedEntry.getUrl());
                    } catch (AppException e) {

                        // The folder is not entered, so its indices leave the history again.
                        lastSelected = ( (Integer) selectionHistory.pop()).intValue();
                        pathHistory.pop();
                        manager.pushScreen(new MessageAlert(AlertType.ERROR, e));
                        break;
                    }
                    manager.pushScreen(list);
                } else {
                
                    // Choosing a file does nothing in modes 1 and 2; mode 4 restores from the file
                    // and mode 3 backs up into its folder.
                    if(mode == 4) {
                
                        CellBox.getDisplayManager().pushScreen(new RestoreForm(selectedEntry.getUrl()));
                    } else if(mode == 3) {
                    
                        CellBox.getDisplayManager().pushScreen(
                            new BackupScreen(selectedEntry.getParentUrl()));                        
                    }
                }

                break;
        }
    }
    
    // quick sort algorithm
    private void quickSort(Vector vector, int begin, int end, int order) {
        
        // Partitions the range around its middle element using FileEntry.compare with the given
        // order, and swaps pairs that sit on the wrong sides; lower ends the part found below the
        // pivot and upper starts the part found above it.
        while (true) {
            
            int i = begin;
            int j = end;
            
            FileEntry pivot = (FileEntry) vector.elementAt( (begin + end) / 2);
            int upper = end + 1;
            int lower = begin - 1;
            
            while(lower + 1 < upper) {
                
                FileEntry left = (FileEntry) vector.elementAt(i);
                // i moves right past entries that compare below the pivot, and j, below, moves
                // left past entries above it; each step records the last index known to be on its
                // side.
                while(i < upper & left.compare(pivot, order) < 0) {
                
                    lower = i;
                    i++;
                    left = (FileEntry) vector.elementAt(i);
                }

                FileEntry right = (FileEntry) vector.elementAt(j);
                while(lower <= j & right.compare(pivot, order) > 0) {
                
                    upper = j;
                    j--;
                    right = (FileEntry) vector.elementAt(j);
                }
                
                // When both scans stop on the same index, that index is counted into the lower
                // part; otherwise an out-of-order pair is swapped and both scans move on.
                if(i == j) {
                
                    lower = i;
                } else if(i < j && left.compare(right, order) >= 0) {
                
                    vector.setElementAt(right, i);
                    vector.setElementAt(left, j);
                    
                    upper = j;
                    lower = i;
                    i++;
                    j--;
                }
            }
            
            // Only the lower part is sorted by recursion; the next pass of the loop handles the
            // upper part, so each pass adds at most one level of stack.
            if(begin < lower) {
            
                quickSort(vector, begin, lower, order);
            }

            if(upper >= end) {
            
                return;
            }
            
            // continue with the upper part
            begin = upper;
        }
    }
}
