package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRType23;
import com.ixmeto.rtd.enabler.types.itso.vrdg.ValueRecord;

import java.util.Calendar;

/**
 * Type 23 IPE. Fixed fields are read at constant offsets from the start of the buffer, and the
 * optional fields that follow depend on the header bitmap and the format revision.
 */
public class Type23 extends IPE
{
	private static final long serialVersionUID = 1L;

	private short removeDate;
	private int productRetailer;
	/**
	 * BS1 flags: isUsed, printTicket, printReceipt.
	 */
	private short flags;
	private byte passbackTime;
	private Calendar issueDate;
	private byte validityCode;
	private short expiryTime;
	private ITSOCodeResolver.AccomodationClassCode classCode;
	private short numAdults;
	private short numChildren;
	private short numConcession;
	private Amount amountPaid;
	private String photocardNumber;
	private short promotionCode;
	private int cpicc;
	private byte mode;
	private short maxTransfers;
	private short timeLimit;
	private Amount valRideJourney;
	private String routeCode;
	private LOC1 origin;
	private LOC1 destination;

	/**
	 *
	 * @param dirEntry
	 * @param buf
	 * @param ptr
	 * @throws IndexOutOfBoundsException
	 * @see IPE#getHeader()
	 */
	Type23(IPEDirEntry dirEntry, byte[] buf, int ptr)

	throws IndexOutOfBoundsException
	{super(dirEntry,buf,0); //calls IPE constructor

		this.removeDate=ByteUtils.b2s(buf[2]);
		this.productRetailer=(buf[3] & 0xff)<<8 | (buf[4] & 0xff);
		this.flags=ByteUtils.b2s(buf[5]);
		this.passbackTime=(byte)(buf[6] & 0x3f); //6 bits!
		// The top two bits of buf[7] are dropped; for example, 0x01 0x00 gives day value 256.
		this.issueDate=CalendarUtils.createITSODate((buf[7] & 0x3f)<<8 | (buf[8] & 0xff)); //14-bit
		this.validityCode=(byte)(((buf[9] & 0xf8)>>>3)); //5-bit. Zeros shifted into left, as unsigned.
		// toString treats this value as minutes into the expiry day; for example, 0x02 0x1C gives
		// 540, which is 09:00.
		this.expiryTime=(short)(((buf[9] & 0x07)<<8) | (buf[10] & 0xff)); //11-bit. Zeros shifted into left, as unsigned.

		// The 3-bit value (0-7) indexes the enum constants directly, so the enum must declare
		// constants in code order and cover every value that appears.
		this.classCode=ITSOCodeResolver.AccomodationClassCode.values()[buf[11] & 0x07]; //3-bit
		this.numAdults=ByteUtils.b2s(buf[12]);
		this.numChildren=ByteUtils.b2s(buf[13]);
		this.numConcession=ByteUtils.b2s(buf[14]);

		byte amountCode=(byte)(buf[15] & 0x0F); //4 bits
		int amountValue; //value
		int pos=18;
		// Revision 2 stores the amount value in four bytes (16-19) and every later field moves
		// back by two, so pos starts at 18 and becomes 20 for revision 2.
		switch(super.getHeader().getFormatRevision()) //Get the format revision number defined in IPEHeader.
		{
		case 2:
			// For example, bytes 00 00 01 F4 give 500; the top byte is not masked, so it sets the
			// sign of the int.
			amountValue=(buf[16]<<24) | ((buf[17] & 0xff)<<16) | ((buf[18] & 0xff)<<8) | (buf[19] & 0xff);
			pos=20;
			break;
		default:
			amountValue=(buf[16]<<8) | (buf[17] & 0xff);
			break;
		}
		// The high nibble of this byte is separate, and its low nibble starts the 12-bit field
		// below.
		byte amountNibble=(byte)((buf[pos] & 0xf0)>>>4); //4-bit
		// 12-bit field crossing the byte boundary
		short amountBits=(short)(((buf[pos] & 0x0f)<<8) | (buf[pos+1] & 0xff));
		pos+=2;

		this.amountPaid=new Amount(amountNibble,amountBits,amountCode,amountValue);
		this.photocardNumber=ByteUtils.byteArrayToString(buf,pos,4); //4-bytes
		pos+=4;
		this.promotionCode=ByteUtils.b2s(buf[pos++]);
		// Java evaluates operands left to right, so the first pos++ reads the high byte. For
		// example, 0x12 0x34 gives 0x1234.
		this.cpicc=((buf[pos++] & 0xff)<<8) | (buf[pos++] & 0xff); //2-bytes

		// The optional blocks below must stay in this order, because each advances pos only when
		// its header flag is set.
		if(this.getAreAdditionalFieldsPresent())
		{
			this.mode=(byte)(buf[pos++] & 0x0f); //4-bit
			this.maxTransfers=ByteUtils.b2s(buf[pos++]);
			this.timeLimit=ByteUtils.b2s(buf[pos++]);
			// The 2-byte value comes before the 4-bit code
			short rideValue=(short)((buf[pos++]<<8) | (buf[pos++] & 0xff));
			byte rideCode=(byte)(0x0f & buf[pos++]);
			this.valRideJourney=new Amount((byte)0,(short)0,rideCode,rideValue);
		}

		if(this.isRouteCodePresent())
		{
			this.routeCode=ByteUtils.byteArrayToString(buf,pos,5);
			pos+=5;
		}

		if(this.isOriginPresent())
		{
			this.origin=new LOC1(pos,buf);
			// A LOC1 has variable length, so pos moves by the length of its full encoding, not by
			// a fixed size.
			pos+=this.origin.getFullLOC1().length;
		}

		if(this.isDestinationPresent())
		{
			this.destination=new LOC1(pos,buf);
			pos+=this.destination.getFullLOC1().length;
		}

		//Process the remaining bytes.
		parseTrailer(buf,pos);

	}
	@Override
	public ValueRecord getNewestVR()
	{
		return getNewestVR_2();
	}
	/**
	 * @return VRType23
	 */
	public VRType23 getNewestVR_2()
	{
		// Throws ClassCastException if the newest record is not a VRType23.
		return (VRType23)super.getNewestVR();
	}

	/**
	 * Is the LOC1 destination information present, has it been sent?
	 * @return true if the destination is present
	 */
	public boolean isDestinationPresent()
	{
		return ByteUtils.isBitSet(super.getHeader().getBitMap(),1);
	}

	/**
	 * Is the LOC1 origin information present, has it been sent?
	 * @return true if the origin is present
	 */
	public boolean isOriginPresent()
	{
		boolean originPresent;

		// In revision 2, the origin shares the destination flag (bitmap bit 1); other revisions
		// use bitmap bit 2.
		if(super.getHeader().getFormatRevision()==2)
		{
			//Need to check the destination present flag to determine whether origin information is present.
			originPresent=this.isDestinationPresent();

		}
		else
		{
			originPresent=ByteUtils.isBitSet(super.getHeader().getBitMap(),2);
		}
		return originPresent;
	}


	/**
	 * Is the route code information present, has it been sent?
	 * @return true if the route code is present
	 */
	public boolean isRouteCodePresent()
	{
		if(super.getHeader().getFormatRevision()==2)
		{
			//Need to check the destination present flag to determine whether route code information is present.
			return this.isDestinationPresent();
		}
		// Only revision 2 carries a route code.
		return false;	
	}


	public boolean getAreAdditionalFieldsPresent()
	{
		return ByteUtils.isBitSet(super.getHeader().getBitMap(),3);
	}
	/**
	 * BR1
	 * @return the removeDate
	 */
	public short getRemoveDate()
	{
		return this.removeDate;
	}

	/**
	 * 16-bit
	 * @return the product Retailer
	 */
	public int getProductRetailer()
	{
		return this.productRetailer;
	}
	/**
	 * BS1
	 * @return the flags
	 */
	public short getFlags()
	{
		return this.flags;
	}

	/**
	 * @return true if the used flag is set
	 */
	public boolean isUsed()
	{
		return ByteUtils.isBitSet(this.flags,1);
	}

	public boolean getPrintTicket()
	{
		return ByteUtils.isBitSet(this.flags,5);
	}

	public boolean getPrintReceipt()
	{
		return ByteUtils.isBitSet(flags,6);
	}
	/**
	 * @return the passbackTime
	 */
	public byte getPassbackTime()
	{
		return this.passbackTime;
	}
	/**
	 @return the issueDate
	 */
	public Calendar getIssueDate()
	{
		return this.issueDate;
	}
	/**
	 * @return the validityCode
	 */
	public byte getValidityCode()
	{
		return this.validityCode;
	}
	/**
	 * @return the expiryTime
	 */
	public short getExpiryTime()
	{
		return this.expiryTime;
	}

	/**
	 * @return the classCode
	 */
	public ITSOCodeResolver.AccomodationClassCode getClassCode()
	{
		return classCode;
	}
	/**
	 * @return the numAdults
	 */
	public short getNumAdults()
	{
		return this.numAdults;
	}

	/**
	 * @return the numChildren
	 */
	public short getNumChildren()
	{
		return this.numChildren;
	}

	/**
	 * @return the numConcession
	 */
	public short getNumConcession()
	{
		return numConcession;
	}

	/**
	 * @return the amountPaid
	 */
	public Amount getAmountPaid()
	{
		return amountPaid;
	}

	/**
	 * @return the photocardNumber
	 */
	public String getPhotocardNumber()
	{
		return photocardNumber;
	}

	/**
	 * @return the promotionCode
	 */
	public short getPromotionCode()
	{
		return promotionCode;
	}

	/**
	 * @return the CPICC
	 */
	public int getCPICC()
	{
		return cpicc;
	}

	/**
	 * @return the mode
	 */
	public byte getMode()
	{
		return mode;
	}
	/**
	 * @return the maxTransfers
	 */
	public short getMaxTransfers()
	{
		return maxTransfers;
	}

	/**
	 * @return the timeLimit
	 */
	public short getTimeLimit()
	{
		return timeLimit;
	}
	/**
	 * @return the valRideJourney
	 */
	public Amount getValRideJourney()
	{
		return valRideJourney;
	}

	/**
	 * @return the routeCode
	 */
	public String getRouteCode()
	{
		return this.routeCode;
	}
	/**
	 * @return the origin
	 */
	public LOC1 getOrigin()
	{
		return this.origin;
	}

	/**
	 * @return the destination
	 */
	public LOC1 getDestination()
	{
		return this.destination;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder builder=new StringBuilder(super.toString());
		builder.append(", removeDate=");
		builder.append(this.removeDate);
		builder.append(", productRetailer=");
		builder.append(this.productRetailer);

		//Flags.
		builder.append(", isUsed=");
		builder.append(this.isUsed());

		builder.append(", printTicket=");
		builder.append(this.getPrintTicket());

		builder.append(", printReceipt=");
		builder.append(this.getPrintReceipt());

		builder.append(", passbackTime=");
		builder.append(this.passbackTime);

		builder.append(", issueDate=");
		builder.append(CalendarUtils.getRTDSFormattedDateWithTime(this.issueDate));

		builder.append(", validityCode=0x");
		builder.append(Integer.toHexString(this.validityCode));

		builder.append(", expiryTime=");
		builder.append(this.expiryTime);

		//Get the full expiry date, in order to convert the expiry time into a proper date/time field.
		Calendar fullExpiryDate=CalendarUtils.createITSOBaseDate();
		fullExpiryDate.clear();
		fullExpiryDate.setTime(super.getIPEDirEntry().getExpiryDate().getTime());

		//Now set the expiry time in hours and minutes.
		fullExpiryDate.set(Calendar.HOUR_OF_DAY,this.expiryTime/60);
		fullExpiryDate.set(Calendar.MINUTE,this.expiryTime%60);

		builder.append(", ExpiryDateWithTime=");
		builder.append(CalendarUtils.getRTDSFormattedDateWithTime(fullExpiryDate));

		builder.append(", classCode=");
		builder.append(this.classCode);

		builder.append(", adults=");
		builder.append(this.numAdults);

		builder.append(", children=");
		builder.append(this.numChildren);

		builder.append(", concession=");
		builder.append(this.numConcession);

		builder.append(", amountPaid=");
		builder.append(this.amountPaid);

		builder.append(", photocardNumber=0x");
		builder.append(this.photocardNumber);

		builder.append(", promotionCode=0x");
		builder.append(Integer.toHexString(this.promotionCode));

		builder.append(", concPassIssuerCostCentre=");
		builder.append(this.cpicc);

		// When the additional-fields flag is clear, mode, maxTransfers and timeLimit stay 0 and
		// valRideJourney stays null, yet they are still printed.
		builder.append(", mode=");
		builder.append(this.mode);

		builder.append(", maxTransfers=");
		builder.append(this.maxTransfers);

		builder.append(", timeLimit=");
		builder.append(this.timeLimit);

		builder.append(", valRideJourney=");
		builder.append(this.valRideJourney);

		if(this.isRouteCodePresent())
		{
			builder.append(", routeCode=0x");
			builder.append(this.routeCode);
		}

		if(this.isOriginPresent())
		{
			builder.append(", origin=");
			builder.append(this.origin);
		}

		if(this.isDestinationPresent())
		{
			builder.append(", destination=");
			builder.append(this.destination);
		}

		if(this.isIINPresent())
		{
			builder.append(", IIN=");
			builder.append(this.iin);
		}

		builder.append(", instanceID=");
		builder.append(this.instanceID);

		builder.append(", seal=0x");
		builder.append(ByteUtils.byteArrayToString(this.seal));

		//Get the value records, which add to the toString().
		builder.append(", VRDGs=");
		builder.append(getVRDGs());
		builder.append("]");

		return builder.toString();
	}
}
