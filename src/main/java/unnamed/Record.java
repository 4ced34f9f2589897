package unnamed;

import java.io.IOException;

public class Record {
    public int timestamp = -1;
    public boolean flag;
    public short id = -1, category = -1, targetId = -1, param1 = -1, param2 = -1, count, values[];
    public byte opcode = -1, param1Type = -1, subtype = -1;
    public boolean enabled = false;
    public Point position;

    /**
     * Fields are read in a fixed order, each only for the category or opcodes that carry it.
     * Fields an opcode skips keep whatever this object held before, except position, which is
     * renewed on every call.
     */
    public void readFrom(DataReader stream) throws IOException {
        position = new Point();
        id = stream.readShort();
        category = (short)stream.readByte();
        timestamp = stream.readInt();
        opcode = stream.readByte();

        if (category == 1) {
            param1 = stream.readShort();
            param1Type = stream.readByte();
            param2 = stream.readShort();
        }

        // Opcodes without a position leave it at -1, -1.
        if (opcode == 1 || opcode == 3 || opcode == 3 || opcode == 5 || opcode == 11)
            position.readFrom(stream);

        else
            position.x = position.y = -1;

        if (opcode == 2 || opcode == 6)
            flag = stream.readBoolean();

        if (opcode == 3 || opcode == 5 || opcode == 2 || opcode == 6 || opcode == 11 || opcode == 9 || opcode == 10)
            values = stream.readShortArray();

        if (opcode == 4 || opcode == 11)
            count = stream.readShort();

        if (opcode == 7 || opcode == 8 || opcode == 9 || opcode == 10)
            targetId = stream.readShort();

        if (opcode == 9 || opcode == 10)
            subtype = stream.readByte();
    }
}
