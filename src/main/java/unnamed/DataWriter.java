/*
 * Writes a string array as a short count followed by each string in modified UTF-8, the layout
 * DataReader.readStringArray expects.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataWriter extends DataOutputStream {
    public DataWriter(OutputStream output) {
        super(output);
    }

    public void writeStrings(String[] value) throws IOException {
        writeShort(value.length);

        for (short i = 0; i < value.length; i++)
            writeUTF(value[i]);
    }
}
