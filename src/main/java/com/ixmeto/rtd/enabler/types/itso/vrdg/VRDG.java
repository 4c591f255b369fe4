package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Main wrapping class for the VRDG field
 */
public class VRDG implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private byte vrdgLength = 0;
	private byte vrdgBitMap = 0;
	private byte formatRev = 0;
	private List<ValueRecord> valueRecords = new ArrayList<ValueRecord>();
	private int newestIndex = 0;
	private VGX vgExtension = null;
	private int ipeType = 0;
	private IPEInstanceID instanceID = null;
	private byte[] seal = null;
	
	/**
	 * Reads a 2-byte header, one 15-byte slot per value record and an optional extension. It then
	 * reads the 8-byte instance ID and the 8-byte seal at the next 4-byte boundary.
	 */
	public VRDG(int ipeType,int startIndex,byte[] rawData) throws IndexOutOfBoundsException{
		
		this.ipeType = ipeType;
		
		this.vrdgLength = (byte)((rawData[startIndex]&0xfc)>>>2);
		
		// The header splits into 6 bits of length, 6 bits of bitmap and 4 bits of format revision.
		// Bytes 0x41 0xB3 give length 16, bitmap 0x1B and formatRev 3.
		this.vrdgBitMap = (byte)(((rawData[startIndex]&0x03)<<4)|((rawData[startIndex+1]&0xf0)>>>4));
		
		this.formatRev = (byte)(rawData[startIndex+1]&0x0F);
		
		int VRindex=startIndex+2; ValueRecord vr = null;
		while(this.valueRecords.size()<this.getNumSupportedVRs()){
			switch (ipeType) {
			case 2:
				vr = new VRType2(VRindex,rawData);
				break;
			case 22:
				vr = new VRType22(VRindex,rawData);
				break;
			case 23:
				vr = new VRType23(VRindex,rawData);
				break;
			case 24:
				vr = new VRType24(VRindex,rawData);
				break;
			default:
				vr = null;
				break;
			}
			// Every value record takes exactly 15 bytes, whatever the IPE type.
			VRindex+=15;
			this.valueRecords.add(vr);
		}
		
		// the newest record is the one with the highest transaction sequence number, allowing for wrap-around
		for(int x=0;x<this.valueRecords.size();x++){
			short TXNA = this.valueRecords.get(x).getTXNSeqNum();
			short TXNB = this.valueRecords.get(this.newestIndex).getTXNSeqNum();
			// A counts as newer when it is ahead by less than 10, or behind by more than 10
			// because the counter wrapped. Between 250 and 5, 5 is newer. A gap of exactly 10, or
			// equal numbers, keeps the current pick.
			if(
					((TXNA>TXNB)&&((TXNA-TXNB)<10))
					||
					((TXNA<TXNB)&&((TXNB-TXNA)>10))
					){
				this.newestIndex = x;
			}
		}
		
		if(this.isVRDGExtensionPresent()){
			// This object is parsed only to read the reference number, and the subtype then
			// re-reads from the same offset.
			VGX vgxHeader = new VGX(VRindex,rawData);
			switch(vgxHeader.getVGXRefNum()){
			case 1:
				this.vgExtension =new VGX1(VRindex,rawData);
				break;
			case 2:
				this.vgExtension = new VGX2(VRindex,rawData);
				break;
			case 3:
				// A type 3 extension relies on the newest value record being a VRType24, which
				// supplies the reservation count.
				byte numReservations = ((VRType24) this.valueRecords.get(this.newestIndex)).getNumReservations();
				this.vgExtension = new VGX3(numReservations, VRindex, rawData);
				break;
			default:
				// an unknown extension is kept as its header alone
				this.vgExtension = vgxHeader;
				break;
			}
			// the extension is padded to a multiple of 4 bytes
			int extensionLength = this.vgExtension.getLength();
			while(extensionLength%4!=0) extensionLength++;
			// For example, an extension of 13 bytes advances the index by 16.
			VRindex=VRindex+extensionLength;
		}
		
		while(VRindex%4!=0) VRindex++;
		
		// Alignment is to the absolute offset in rawData, not relative to startIndex.
		this.instanceID = new IPEInstanceID(VRindex, rawData);
		VRindex+=IPEInstanceID.PARSED_LENGTH;
		
		// copyOfRange fills with zeros if rawData ends before all 8 seal bytes.
		this.seal = Arrays.copyOfRange(rawData, VRindex, VRindex+8);
	}

	/**
	 * @return the valueRecords
	 */
	public List<ValueRecord> getValueRecords() {
		return Collections.unmodifiableList(valueRecords);
	}

	/**
	 * @return the newestVR
	 */
	public ValueRecord getNewestVR() {
		// With no value records there is no newest one, so null is returned.
		if(this.valueRecords.size()!=0){
			return this.valueRecords.get(this.newestIndex);
		}
		return null;
	}

	/**
	 * @return the ipeType
	 */
	public int getIPEType() {
		return ipeType;
	}

	/**
	 * @return the vrdgLength
	 */
	public byte getVRDGLength() {
		return vrdgLength;
	}

	/**
	 * @return the vrdgBitMap
	 */
	public byte getVRDGBitMap() {
		return vrdgBitMap;
	}

	/**
	 * When set to 1, this indicates the presence of the VRDG Extension.
	 * @return the VRDG Extension presence
	 */
	public boolean isVRDGExtensionPresent() {				
		return ByteUtils.isBitSet(vrdgBitMap, 0);
	}

	/**
	 * @return the vgExtension
	 */
	public VGX getVRDGExtension() {
		return vgExtension;
	}

	/**
	 * @return the supportedVRs
	 */
	public int getNumSupportedVRs() {
		// Bits 1 to 5 each flag one value record, and bit 0 is excluded. Bitmap 0x1B masks to
		// 0x1A, which gives 3 records.
		return Integer.bitCount(vrdgBitMap&0x3E);
	}

	/**
	 * @return the instanceID
	 */
	public IPEInstanceID getInstanceID() {
		return instanceID;
	}

	/**
	 * @return the seal
	 */
	public byte[] getSeal() {
		return seal.clone();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("VRDG [length=").append(this.vrdgLength)
				.append(", formatRev=").append(this.formatRev)
				.append(", valueRecords=").append(this.valueRecords)
				.append((isVRDGExtensionPresent())?", vgExtension=" + this.vgExtension:"")
				.append(", instanceID=").append(this.instanceID)
				.append(", seal=0x").append(ByteUtils.byteArrayToString(this.seal)).append("]");
		return builder.toString();
	}
	
}
