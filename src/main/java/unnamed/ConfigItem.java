/*
 * Holds three ints stored unencrypted in one record. The reading constructor ignores errors,
 * keeping 0 for any field not yet read, and save overwrites the existing record or adds a new one
 * and stores its number on the entry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;

public final class ConfigItem
extends StorageItem {
    private IntTriple config;


    public ConfigItem(IntTriple config) {
        this.config = config;
    }

    /**
     * For example, a record of only 8 bytes gives the first two values and leaves authMode at 0.
     */
    public ConfigItem(IndexEntry item) {
        int sortMode = 0;
        int selectedIndex = 0;
        int authMode = 0;
        try {
            // Unlike notes and cards, this record is not decrypted.
            byte[] data = CellBox.cs.getDataStore().getRecord(item.getNumber());
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            sortMode = dis.readInt();
            selectedIndex = dis.readInt();
            authMode = dis.readInt();
        }
        catch (Exception e) {
            // ошибки чтения игнорируются, остаются уже прочитанные значения
        }
        config = new IntTriple(sortMode, selectedIndex, authMode);
    }


    public final IntTriple getConfig() {
        return config;
    }


    public final String save(IndexEntry item) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(config.getFirst());
            dos.writeInt(config.getSecond());
            dos.writeInt(config.getThird());
            byte[] data = baos.toByteArray();

            // A number above 0 means a record exists; otherwise a new one is added and its number
            // set on the entry before saveRecord persists it.
            if (item.getNumber() > 0) {
                CellBox.cs.getDataStore().setRecord(item.getNumber(), data, 0, data.length);
            } else {
                item.setNumber(CellBox.cs.getDataStore().addRecord(data, 0, data.length));
            }
            item.saveRecord();
            return item.getLabel();
        }
        catch (Exception e) {
            throw new AppException(e, "Error saving config");
        }
    }
}
