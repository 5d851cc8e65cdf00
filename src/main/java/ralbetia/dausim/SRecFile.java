package ralbetia.dausim;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Class to write a Motorola S-format file to store binary data in a text format
 */
public final class SRecFile {

    // A stream to write data to
    private PrintStream fstream;
    // Count of number of records written
    private int recordCount;
    // The number of address bytes for each record type
    static int addrSize[] = {2, 2, 3, 4, 0, 2, 0, 4, 3, 2};

    // Construct one of these. Opens the file for writing
    public SRecFile(File file) throws FileNotFoundException {
        fstream = new PrintStream(file);
        recordCount = 0;
        // Write a S0 record
        String id = "ralbetia";
        writeRecord(0, 0, id.getBytes());
    }

    /*
     close the file
     */
    public void close() {
        // S5 holds the count of data records in its 2-byte address field, so counts above 65535
        // are truncated. Without close the file has no S5 or S9 record.
        writeRecord(5, recordCount, new byte[0]);
        writeRecord(9, 0, new byte[0]);
        fstream.close();
    }

    // Calculate the checksum for the record
    private byte checksum(byte[] bytes) {
        byte sum = 0;
        for (byte b : bytes) {
            sum += b;
        }
        // Ones' complement of the low byte of the sum over length, address and data. For example,
        // bytes 03 00 00 sum to 3 and give fc.
        return (byte) (-sum - 1);
    }

    /**
     * data may hold at most 254 minus the address size bytes, e.g. 252 for S1, or the length byte
     * wraps.
     */
    private void writeRecord(int stype, int address, byte[] data) {
        int a, i;
        // Size of the record is the length of the data, 1 for the length, 1 for the checksum and the number of address bytes
        int size = data.length + 2 + addrSize[stype];
        byte record[] = new byte[size];
        // Put in the length where it belongs
        record[0] = (byte) (data.length + 1 + addrSize[stype]);
        // Now the address - data is MSB first
        a = address;
        // Fills the address bytes from the last position backwards, giving MSB first. Address
        // bytes beyond addrSize are dropped.
        for (i = addrSize[stype]; i > 0; i--) {
            record[i] = (byte) a;
            a >>= 8;
        }
        // Move past the address
        i = addrSize[stype] + 1;
        // Copy the data
        for (byte d : data) {
            record[i++] = d;
        }
        // Fill in the checksum, set to zero first so it does not hassle the calculation
        record[i] = 0;
        record[i] = checksum(record);
        // Print out the record, first the stype
        fstream.print("S" + stype);
        // Then the data
        for (byte d : record) {
            // Formatter prints a negative byte as its unsigned value, so 0xFC is written as fc.
            fstream.print(String.format("%02x", d));
        }
        fstream.println("");
        // The S0 header is left out of the S5 total.
        if (stype != 0) {
            recordCount++;
        }
    }

    // The S1 type is the one we want. 
    public void addS1Record(int address, byte[] data) {
        writeRecord(1, address, data);
    }
}
