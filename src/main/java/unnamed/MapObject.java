package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MapObject {

    /** Position of this object on a game map (board) */
    public Point position;

    public int serial;
    public int id;
    public byte attack;
    public byte range;
    public byte moveCost;
    public int hp;

    public int type;

    /** Identifier of the object (reference to the string) */
    public int nameId;

    /** Item level: a level-0 weapon blasts an area and is used up; a type-2 item heals at level 1 and is dropped at level 2. */
    public int level;

    public int textId;

    public boolean transparent;
    public boolean solid;
    
    public boolean destructible;

    /**
     * Types 2 and 4 start transparent and non-solid; type 3 keeps false flags until readFixture sets
     * them.
     */
    public MapObject(int newtype) {
        super();
        position = new Point();
        type = newtype;

        switch (type) {
            case 0:
                break;
            case 1:
                // should be invoked directly on a child (Unit class)
                break;
            case 2:
            case 4:
                solid = false;
                transparent = true;
                break;
        }
    }

    /**
     * Reads a short count, then per item a type byte and its record. Type 0 stores null to keep
     * positions; an unknown type throws IOException.
     */
    public static Vector readList(DataReader dataReader) throws IOException {
        short length = dataReader.readShort();
        Vector tmpVector = new Vector(length, 10);

        for (int i = 0; i < length; i++) {
            byte type = dataReader.readByte();

            if (type == 0) {
                tmpVector.addElement(null);
                continue;
            }

            MapObject mapObject;
            if (type == 2) {
                mapObject = new MapObject(type);
                mapObject.readConsumable(dataReader);
            } else if (type == 3) {
                mapObject = new MapObject(type);
                mapObject.readFixture(dataReader);
            } else if (type == 1) {
                mapObject = new Unit();
                mapObject.readExtra(dataReader);
            } else if (type == 4) {
                mapObject = new MapObject(type);
                mapObject.readWeapon(dataReader);
            } else {
                throw new IOException("Wrong MapObject type " + type);
            }

            // Set after construction so a Unit read with tag 1 carries type 1.
            mapObject.type = type;
            tmpVector.addElement(mapObject);
        }
        return tmpVector;
    }

    public static void writeList(DataWriter dataWriter, Vector v) throws IOException {
        dataWriter.writeShort(v.size());

        for (Enumeration enumeration = v.elements(); enumeration.hasMoreElements();) {
            MapObject mapObject = (MapObject) enumeration.nextElement();
            if (mapObject == null) {
                dataWriter.writeByte(0);
                continue;
            }

            // Unit is checked before type and writes its tag followed by writeExtra. Tags 4, 3 and
            // 2 write a full record, which already includes writeExtra, and continue.
            if (mapObject instanceof Unit) {
                dataWriter.writeByte(1);
            } else if (mapObject.type == 4) {
                dataWriter.writeByte(4);
                mapObject.writeWeapon(dataWriter);
                continue;
            } else if (mapObject.type == 3) {
                dataWriter.writeByte(3);
                mapObject.writeFixture(dataWriter);
                continue;
            } else if (mapObject.type == 2) {
                dataWriter.writeByte(2);
                mapObject.writeConsumable(dataWriter);
                continue;
            }

            mapObject.writeExtra(dataWriter);
        }
    }

    public int maxDamage(int distance) {
        // Integer math, 2 * hp - hp * distance / range. For example, hp 10, range 5 and distance 5 give
        // 20 - 10 = 10. A range of 0 throws ArithmeticException.
        return (hp * 2) - ((hp * distance) / range);
    }

    public int computeDamage(int shooterSpeed, int targetSpeed, int night){
        // Evaluated left to right and clamped at 0. For example, night 1, hp 10, attack 5,
        // shooterSpeed 10 and targetSpeed 1 give 1 + 500 / 1 / 500 = 2. A targetSpeed of 0 throws.
        return Math.max(0, 1 + (2 - night) * hp * attack * shooterSpeed / targetSpeed / 500);
    }

    public void readExtra(DataReader dataReader) throws IOException {
        // Record field order (y, x, serial, id, nameId) must match writeExtra. Byte fields keep only
        // -128..127 on a round trip.
        position.y = dataReader.readByte();
        position.x = dataReader.readByte();
        serial = dataReader.readShort();
        id = dataReader.readByte();
        nameId = dataReader.readInt();
    }

    public void writeExtra(DataWriter dataWriter) throws IOException {
        dataWriter.writeByte(position.y);
        dataWriter.writeByte(position.x);
        dataWriter.writeShort(serial);
        dataWriter.writeByte(id);
        dataWriter.writeInt(nameId);
    }

    public void writeFixture(DataWriter dataWriter) throws IOException {
        writeExtra(dataWriter); 
        dataWriter.writeBoolean(destructible);
        dataWriter.writeBoolean(transparent);
        dataWriter.writeBoolean(solid);
    }

    public void readFixture(DataReader dataReader) throws IOException {
        readExtra(dataReader);
        destructible = dataReader.readBoolean();
        transparent = dataReader.readBoolean();
        solid = dataReader.readBoolean();
    }

    public void writeConsumable(DataWriter dataWriter) throws IOException {
        writeExtra(dataWriter);
        dataWriter.writeShort(hp);
        dataWriter.writeByte(level);
        dataWriter.writeInt(textId);
    }

    public void readConsumable(DataReader dataReader) throws IOException {
        readExtra(dataReader);
        hp = dataReader.readShort();
        level = dataReader.readByte();
        textId = dataReader.readInt();
    }

    public void writeWeapon(DataWriter dataWriter) throws IOException {
        writeExtra(dataWriter);
        // Order must match readWeapon field for field.
        dataWriter.writeByte(level);
        dataWriter.writeInt(textId);
        dataWriter.writeByte(attack);
        dataWriter.writeByte(moveCost);
        dataWriter.writeShort(hp);
        dataWriter.writeByte(range);
    }

    public void readWeapon(DataReader dataReader) throws IOException {
        readExtra(dataReader);
        level = dataReader.readByte();
        textId = dataReader.readInt();
        attack = dataReader.readByte();
        moveCost = dataReader.readByte();
        hp = dataReader.readShort();
        range = dataReader.readByte();
    }
    
}
