/*
 * Package-private holder linking an IndexEntry to the StorageItem for its record.
 */
package unnamed;

final class RecordPair {

	RecordPair(IndexEntry inentry, StorageItem initem) {
		this.entry = inentry;
		this.item = initem;
	}

	IndexEntry entry;
	StorageItem item;
}
