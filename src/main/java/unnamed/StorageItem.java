/*
 * Base type for stored items whose save writes their record for a given index entry and returns
 * that entry's label.
 */
package unnamed;

public abstract class StorageItem {
    public abstract String save(IndexEntry entry);
}
