/*
 * Parses one record whose opcode decides which optional fields follow in the stream. Fields that
 * are skipped keep their previous values, which are the field defaults on a new Record, while
 * position is always replaced and set to -1, -1 when absent.
 */
package unnamed;

import java.io.IOException;

public class Record {
    public int messageId = -1;
    public boolean requireAll;
    public short id = -1, category = -1, amount = -1, prerequisiteId = -1, followUpId = -1, carriedSerial, values[];
    public byte opcode = -1, nextLevel = -1, subtype = -1;
    public boolean fired = false;
    public Point position;

    public void readFrom(DataReader stream) throws IOException {
        position = new Point();
        id = stream.readShort();
        category = stream.readByte();
        messageId = stream.readInt();
        opcode = stream.readByte();

        // Category 1 inserts the prerequisite, level and follow-up fields before any
        // opcode-dependent data.
        if (category == 1) {
            prerequisiteId = stream.readShort();
            nextLevel = stream.readByte();
            followUpId = stream.readShort();
        }

        // The opcode-dependent fields come in this fixed order, so opcode 9, for example, reads
        // values, then amount, then subtype.
        if (opcode == 1 || opcode == 3 || opcode == 5 || opcode == 11)
            position.readFrom(stream);

        else
            position.x = position.y = -1;

        if (opcode == 2 || opcode == 6)
            requireAll = stream.readBoolean();

        if (opcode == 3 || opcode == 5 || opcode == 2 || opcode == 6 || opcode == 11 || opcode == 9 || opcode == 10)
            values = stream.readShortArray();

        if (opcode == 4 || opcode == 11)
            carriedSerial = stream.readShort();

        if (opcode == 7 || opcode == 8 || opcode == 9 || opcode == 10)
            amount = stream.readShort();

        if (opcode == 9 || opcode == 10)
            subtype = stream.readByte();
    }
}
