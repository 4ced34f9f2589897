/*
 * Reads length-prefixed arrays from a DataInputStream, where each count is a signed short read
 * before the elements, so data written by DataWriter.writeStrings comes back through
 * readStringArray.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataReader extends DataInputStream {
    public DataReader(InputStream input) {
        super(input);
    }

    public short[] readShortArray() throws IOException {
        // A negative count makes the array allocation throw NegativeArraySizeException.
        short length = readShort();
        short[] value = new short[length];

        for (short i = 0; i < length; i++)
            value[i] = readShort();

        return value;
    }

    public String[] readStringArray() throws IOException {
        short length = readShort();
        String[] value = new String[length];

        for (short i = 0; i < length; i++)
            value[i] = readUTF();

        return value;
    }

    public short[][] readShortMatrix() throws IOException {
        // Rows come before columns, and the values follow row by row.
        short rows = readShort();
        short columns = readShort();
        short[][] value = new short[rows][columns];

        for (short i = 0; i < rows; i++)
            for (short j = 0; j < columns; j++)
                value[i][j] = readShort();

        return value;
    }
}
