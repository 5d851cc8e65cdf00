/*
 * Writes one four-byte S1 record through SRecFile and checks the whole file, line separators and
 * final newline included.
 */
package ralbetia.dausim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SRecFileTest {

    @Test
    void writesHeaderDataCountAndEndRecordsWithChecksums(@TempDir File dir) throws Exception {
        File file = new File(dir, "image.s19");
        SRecFile srec = new SRecFile(file);
        srec.addS1Record(0x1000, new byte[] {1, 2, 3, (byte) 0xff});
        srec.close();

        // Each checksum is the ones' complement of the byte sum: for the S1 line,
        // 07+10+00+01+02+03+ff is 0x11c, its low byte is 1c, and the complement is e3.
        assertEquals(String.join(System.lineSeparator(),
                "S00b000072616c6265746961b0",
                "S1071000010203ffe3",
                "S5030001fb",
                "S9030000fc", ""), Files.readString(file.toPath()));
    }
}
