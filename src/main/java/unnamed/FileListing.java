/*
 * Builds a list of FileEntry objects, each wrapping an open FileConnection, either for the
 * device's file system roots or for the direct children of one directory URL. listDirectory is the
 * public entry point; a null or "/" name is handed to listRoots instead. Entries are added in
 * enumeration order to one Vector, and getEntries exposes that Vector itself.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileListing {
  private Vector entries = new Vector();
    
  private FileEntry addEntry(FileConnection con) {
    FileEntry e = new FileEntry(con);
    this.entries.addElement(e);
    return e;
  }
  
  public final int size() {
    return this.entries.size();
  }
  
  public final FileEntry getEntry(int i) {
    return (FileEntry) this.entries.elementAt(i);
  }
  
  public final Vector getEntries() {
    return this.entries;
  }
  
  private static FileListing listRoots() throws IOException {
    FileListing listing = new FileListing();
    Enumeration roots = FileSystemRegistry.listRoots();
    while (roots.hasMoreElements()) {
      String root = (String) roots.nextElement();
      StringBuffer buf = new StringBuffer("file:///").append(root);
      listing.addEntry((FileConnection) Connector.open(buf.toString()));
    }
    return listing;
  }
  
  public static FileListing listDirectory(String dirName) throws IOException {
    FileConnection con;
    FileListing listing = new FileListing();
    if (dirName == null) { return FileListing.listRoots(); }
    if (dirName.length() == 1 && dirName.charAt(0) == '/') { return FileListing.listRoots(); }
    // The directory connection is opened read-only and closed in the finally block even if listing
    // fails; the child connections stay open inside their entries.
    con = (FileConnection) Connector.open(dirName, Connector.READ);
    try {
      // The false argument leaves hidden files out of the listing.
      Enumeration dirList = con.list("*", false);
      while(dirList.hasMoreElements()) {
        String fileName = (String) dirList.nextElement();
        final FileConnection fileCon = (FileConnection) Connector.open(dirName + fileName);
        listing.addEntry(fileCon);
      }
    } finally {
      con.close();
    }
    return listing;
  }
  
}
