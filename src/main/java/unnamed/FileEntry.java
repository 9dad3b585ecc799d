/*
 * Wraps a FileConnection to give its display name, parent URL and a name comparison used for
 * sorting.
 */
package unnamed;

import javax.microedition.io.file.FileConnection;

public final class FileEntry {
    private FileConnection connection;

    public FileEntry(FileConnection connection) {
        this.connection = connection;
    }


    public final String getParentUrl() {
        String fileUrl = connection.getURL();
        if (fileUrl != null && fileUrl.trim().length() != 0) {
            return fileUrl.substring(0, fileUrl.lastIndexOf('/')+1);
        }
        return fileUrl;
    }

    /**
     * Falls back to the path without its leading slash when the name is blank, e.g. path "/e:/"
     * gives "e:/", and to "/" when both are blank.
     */
    public final String getName() {
        String fileName = connection.getName();
        if (fileName == null || fileName.trim().length() == 0) {
            fileName = connection.getPath();
            if (fileName == null || fileName.trim().length() == 0) {
                return "/";
            }
            else if (fileName.startsWith("/")) {
                return fileName.substring(1);
            }
        }
        return fileName;
    }

    public final boolean isDirectory() {
        return connection.isDirectory();
    }

    public final String getUrl() {
        return connection.getURL();
    }

    /**
     * Sort type 1 compares names ascending and 2 descending; a null other entry gives -1 in both,
     * and any other sort type returns 0.
     */
    public final int compare(FileEntry fileEntry, int sortType) {
        switch (sortType) {
            case 2: {
                if (fileEntry == null) {
                    return -1;
                }
                return fileEntry.getName().compareTo(getName());
            }
            case 1: {
                if (fileEntry == null) {
                    return -1;
                }
                return getName().compareTo(fileEntry.getName());
            }
        }
        return 0;
    }
}
