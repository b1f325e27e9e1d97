/*
 * Parses and builds one Diameter-style attribute-value pair. It holds a 4-byte code, a 4-byte word
 * with flags in its top bits and the total length in its low 24 bits, a vendor id when the V flag
 * is set, and then the value. The byte-array constructor decodes such bytes; the other constructor
 * and appendToValue assemble a value that toByteBuffer encodes back. The length field counts the
 * header plus the unpadded value, while the buffers hold the value padded to a multiple of 4.
 */
package net.jalnero.tnc.HttpNAR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;

/*
 * Attribute-value pair: code, flags with a 24-bit length, an optional
 * vendor id and a value padded to a multiple of 4 bytes.
 */
public class DiameterAVP {
	
	
	//Header sizes, flags and predefined AVP code values.
	//
	public static final int AVP_HEADER_LENGTH = 8;
	/**
	 * This header adds the 4-byte vendor id after the flags-and-length word.
	 */
	public static final int AVP_VS_HEADER_LENGTH = 12;
	
	public static final int AVP_FLAG_P= (0x1 << 29);             //Protected
	public static final int AVP_FLAG_M = (0x1 << 30);            //Mandatory
	/**
	 * Bit 31 makes this constant a negative int, which is why the flag tests compare against 0
	 * rather than checking for a positive value.
	 */
	public static final int AVP_FLAG_V = (0x1 << 31);   // Vendor

	public static final int RAD_ATTR_FUNK_TNC_MESSAGE_BATCH = 3300;
	public static final int RAD_ATTR_FUNK_TNC_TNCC_LANGUAGE = 3301;
	public static final int RAD_ATTR_FUNK_TNC_TNCS_REASON = 3302;
	public static final int RAD_ATTR_FUNK_TNC_INTEGRITY_MESSAGE = 3303;
	public static final int RAD_ATTR_FUNK_TNC_BEGIN_HANDSHAKE = 3306;
	public static final int RAD_ATTR_FUNK_UAC_POLICY_REMEDIATION = 3312;
	public static final int RAD_ATTR_FUNK_UAC_POLICY_NAME = 3313;
	public static final int RAD_ATTR_FUNK_UAC_POLICY_CUSTOM_INSTRUCTIONS = 3314;
	public static final int RAD_ATTR_FUNK_INTEGRITY_RESULT = 18;
	public static final int RAD_ATTR_FUNK_TNC_PAYLOAD = 19;
	
	public static final int VID_FUNK_SOFTWARE = 1411; 
	
	
	//AVP fields 
	protected int mAVPCode = 0;
	protected int mAVPFlags = 0;
	protected int mAVPVendorID = 0x0;
	/**
	 * Holds the value without padding, so its size is the value length.
	 */
	protected ByteArrayOutputStream mAVPValue = new ByteArrayOutputStream();
	
	/**
	 * Reads big-endian from the start of avp_data. For example, no V flag and a length field of 13
	 * give a 5-byte value, so at least padLength(5) = 8 bytes must remain after the header; only
	 * the 5 value bytes are copied. A length below the header size, or too few remaining bytes,
	 * throws StreamCorruptedException.
	 */
	public DiameterAVP(byte[] avp_data) throws IOException, StreamCorruptedException {				
		ByteBuffer byteBuffer = ByteBuffer.wrap(avp_data);
		mAVPCode = byteBuffer.getInt();
		int flags_and_length = byteBuffer.getInt();
		// Keeps only bits 28–31, so bits 24–27 of the word are dropped.
		mAVPFlags = flags_and_length & 0xF0000000;
		int valueLength = flags_and_length & 0xFFFFFF;
		
		if (0 != (mAVPFlags & AVP_FLAG_V)) {
			mAVPVendorID = byteBuffer.getInt();
			valueLength -= AVP_VS_HEADER_LENGTH;
		} else {
			mAVPVendorID = 0;
			valueLength -= AVP_HEADER_LENGTH;
		}
				
		if (valueLength < 0) {
			throw new StreamCorruptedException("Invalid AVP length: " + (flags_and_length & 0xFFFFFF));
		}
		
		if (byteBuffer.remaining() < padLength(valueLength)) {
			throw new StreamCorruptedException("Invalid AVP value length. Required: " + padLength(valueLength) + ", actual: " + byteBuffer.remaining());
		}
		
		// The buffer wraps all of avp_data, so its position is the index of the value in that
		// array.
		mAVPValue.write(byteBuffer.array(), byteBuffer.position(), valueLength);
		
	}
	
	/**
	 * avp_flags is ORed with the length when encoding, so any of its bits below 24 mix into the
	 * length field. The vendor id is written only when avp_flags contains AVP_FLAG_V.
	 */
	public DiameterAVP(int avp_code, int avp_flags, int vendor_id, byte [] avp_value) throws IOException {
		mAVPCode = avp_code;
		mAVPFlags = avp_flags;
		mAVPVendorID = vendor_id;
		appendToValue(avp_value);
	}
	
	/**
	 * Adds bytes after the existing value, and the length written by toByteBuffer grows to match.
	 */
	public void appendToValue(byte [] value) throws IOException {
		mAVPValue.write(value);	
	}
		
	/**
	 * Returns the whole backing array, padding included.
	 */
	public byte[] toByteArray(){
		return toByteBuffer().array();
	}
	
	/**
	 * Allocates the header plus the padded value, and ByteBuffer.allocate zero-fills, so the
	 * padding bytes are zeros. For example, a 5-byte value without V gives 16 bytes with a length
	 * field of 13. The returned buffer's position sits after the last value byte, not at 0.
	 */
	public ByteBuffer toByteBuffer(){
		int avp_length = getAVPLength();
		ByteBuffer byteBuffer = ByteBuffer.allocate(avp_length);
		//AVP Code
		byteBuffer.putInt(mAVPCode);
		
		//AVP Flags and Length
		byteBuffer.putInt(mAVPFlags|(getHeaderLength() + getAVPValueLength()));
               
                //Vendor ID
                if (0 != (mAVPFlags & AVP_FLAG_V))
			byteBuffer.putInt(mAVPVendorID);
                
                //AVP Value
                byteBuffer.put(mAVPValue.toByteArray());          
		return byteBuffer;

	}
	
	public int getAVPCode() {		
		return mAVPCode;
	}
	
	public int getAVPFlags() {
		return mAVPFlags;
	}
	
	public int getAVPVendorID() {
		return mAVPVendorID;
	}

	public int getHeaderLength() {
		return (0 == (mAVPFlags & AVP_FLAG_V)) ? AVP_HEADER_LENGTH : AVP_VS_HEADER_LENGTH ;
	}
	
	public int getAVPLength() {
		return getHeaderLength() + padLength(getAVPValueLength());
	}
	
	
	public int getAVPValueLength() {
		return mAVPValue.size();
	}
	
	public byte[] getAVPValue(){
		return mAVPValue.toByteArray();
	}
	
	
	/**
	 * Rounds up to a multiple of 4: 5 gives 8, 8 stays 8 and 0 stays 0.
	 */
	protected int padLength(int length) {
		return (3 + length) & (~3);
	}	
}
