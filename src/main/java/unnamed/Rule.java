package unnamed;

import java.io.IOException;

/**
 * A tagged record: type picks which single payload field is serialized, and extra always follows
 * it.
 */
public class Rule {
    public byte type,
        byteValue,
        cursor = 0;
    public short shortValue;
    public int extra;
    public Point target;
    public Point[] children;

    /**
     * Layout must stay in step with readFrom: the type byte, the payload for that type, then the
     * extra int. Types outside 0 to 5 carry no payload.
     */
    public void writeTo(DataWriter stream) throws IOException {
        stream.writeByte(type);

        switch (type) {
            case 0:
                break;

            case 1:
                stream.writeByte(children.length);
                for (int i = 0; i < children.length; i++)
                    children[i].writeTo(stream);

                break;

            case 2:
                target.writeTo(stream);
                break;

            case 3:
            case 4:
                stream.writeByte(byteValue);
                break;

            case 5:
                stream.writeShort(shortValue);
                break;
        }

        stream.writeInt(extra);
    }

    public void readFrom(DataReader stream) throws IOException {
        type = stream.readByte();

        switch (type) {
            case 0:
                break;

            case 1:
                children = new Point[stream.readByte()];
                for (int i = 0; i < children.length; i++) {
                    children[i] = new Point();
                    children[i].readFrom(stream);
                }

                break;

            case 2:
                target = new Point();
                target.readFrom(stream);
                break;

            case 3:
            case 4:
                byteValue = stream.readByte();
                break;

            case 5:
                shortValue = stream.readShort();
                break;
        }

        extra = stream.readInt();
    }

    /**
     * Advances only once position reaches the current child, and wraps after the last one. Needs
     * children from a type 1 rule. With three children and cursor 2, reaching children[2] returns
     * children[0].
     */
    public Point next(Point position) {
        if (children[cursor].equals(position)) {
            cursor++;

            if (cursor >= children.length)
                cursor = 0;
        }

        return children[cursor];
    }
}
