/*
 * Encodes and parses Diameter AVPs. TncHandshake.newAVP builds a vendor AVP, and a batch AVP can
 * carry such an encoded AVP as its value. Parsing the outer AVP and then its value gives back the
 * inner AVP's code, flags, vendor, value and length. The byte-array constructor throws
 * StreamCorruptedException when the declared length does not fit the data.
 */
package net.jalnero.tnc.HttpNAR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StreamCorruptedException;

import org.junit.Test;

public class DiameterAVPTest {

    @Test
    public void encodesAndDecodesWithAndWithoutVendor() throws Exception {
        byte[] message = { 0, 0, 0x0c, (byte) 0xe7, (byte) 0xc0, 0, 0, 0x11, 0, 0, 0x05, (byte) 0x83, 1, 2, 3, 4, 5, 0, 0, 0 };
        // The parse below shows what newAVP fills in: code 3303 reads back as
        // RAD_ATTR_FUNK_TNC_INTEGRITY_MESSAGE, with the V and M flags and VID_FUNK_SOFTWARE as
        // vendor.
        assertArrayEquals(message, TncHandshake.newAVP(3303, new byte[] { 1, 2, 3, 4, 5 }).toByteArray());
        DiameterAVP batch = TncHandshake.newAVP(DiameterAVP.RAD_ATTR_FUNK_TNC_MESSAGE_BATCH, new byte[0]);
        batch.appendToValue(message);
        // Parses at two levels: the outer batch AVP first, then its value bytes as the nested AVP
        // appended into it.
        DiameterAVP read = new DiameterAVP(new DiameterAVP(batch.toByteArray()).getAVPValue());
        assertEquals(DiameterAVP.RAD_ATTR_FUNK_TNC_INTEGRITY_MESSAGE, read.getAVPCode());
        assertEquals(DiameterAVP.AVP_FLAG_V | DiameterAVP.AVP_FLAG_M, read.getAVPFlags());
        assertEquals(DiameterAVP.VID_FUNK_SOFTWARE, read.getAVPVendorID());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, read.getAVPValue());
        // The reported length is the 20 bytes of message, counting the header and the zero bytes
        // after the five value bytes, not just the value.
        assertEquals(20, read.getAVPLength());

        // An AVP without a vendor ID: getAVPVendorID gives 0, and toByteArray rebuilds exactly the
        // twelve input bytes.
        byte[] result = { 0, 0, 0, 18, 0x40, 0, 0, 12, 0, 0, 0, 1 };
        read = new DiameterAVP(result);
        assertEquals(DiameterAVP.RAD_ATTR_FUNK_INTEGRITY_RESULT, read.getAVPCode());
        assertEquals(0, read.getAVPVendorID());
        assertArrayEquals(new byte[] { 0, 0, 0, 1 }, read.getAVPValue());
        assertArrayEquals(result, read.toByteArray());
    }

    @Test
    public void lengthThatDoesNotFitTheDataIsRefused() throws Exception {
        // The declared length in each array does not match the bytes given with it.
        byte[][] corrupt = {
            { 0, 0, 0, 18, 0x40, 0, 0, 4 },
            { 0, 0, 0, 18, 0x40, 0, 0, 13, 0, 0, 0, 1 },
            { 0, 0, 0, 18, (byte) 0xc0, 0, 0, 11, 0, 0, 0x05, (byte) 0x83 } };
        for (byte[] bytes : corrupt) {
            try {
                new DiameterAVP(bytes);
                // Reached only if parsing succeeded; any exception other than
                // StreamCorruptedException also fails the test.
                fail();
            } catch (StreamCorruptedException expected) {
            }
        }
    }
}
