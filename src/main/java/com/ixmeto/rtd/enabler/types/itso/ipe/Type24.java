/*
 * Decodes one Type 24 record from a byte array into typed fields, all inside the package-private
 * constructor. Bytes 2 to 29 sit at fixed indexes and pack several values into shared bytes. From
 * byte 30 onwards a single running position does the reading, because LOC1 values and several
 * repeated records vary in length. Counts decoded from the fixed part size the arrays of nested
 * Discount, Interchange, Transfer, Restriction, VehicleRestriction and RoutingPoint records, and
 * each record decodes itself from the position it is handed. The fields declared here have no
 * setters; callers read them through getters that copy arrays, and through toString.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.DayOfWeek;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRType24;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Contains the data fields of an ITSO Type 24 IPE.
 */
public class Type24 extends IPE {

	private static final long serialVersionUID = 1L;

	private short removeDate; //+2 1 Byte
	private int productRetailer; //+3 2 Bytes
	/**
	 * Holds 12 bits: all eight bits of byte 5 above the high nibble of byte 6. The boolean flag
	 * getters below each test one index of it, from 0 to 9.
	 */
	private int flags; // +5  12 Bits
	private byte productTypeEncoding; //+6 4 Bits
	private String ticketNum; //+7 4 Bytes
	/**
	 * Each count here is an unsigned bit field, so 2-bit counts range 0 to 3 and 3-bit counts 0 to
	 * 7. They fix the lengths of the matching arrays built in the constructor.
	 */
	private byte numAssociatedIPEs; //+11 2 Bits
	private byte numDiscounts;  //+11 2 Bits
	private byte numSupplements; //+11 2 Bits
	private byte numTransferTypes; //+11 2 Bits
	private byte numInterchanges; //+12 3 Bits
	private byte numRestrictionTimeBands; // +12 3 Bits
	private byte numVehicleSpecificRestrictions; //+12 2 Bits and +13 1 bit
	private byte numRoutingPoints; //+13 3 Bits
	private ITSOCodeResolver.AccomodationClassCode classCode; //+13 3 bits
	private byte autoRenewTimeAfterExpiry; //+13, +14
	private short numJourneysSold; //+14 3bits +15 6bits
	private short outPeriodValidity; //+15, +16
	private short rtnPeriodValidity; //+16 1bit +17 8 bits
	private String operatorSpecificity; //+18 2 Bytes
	private String faresTypeOfTicket;	//+20 3Bytes
	private short numAdults; //+23 1 byte
	private short numChildren; //+24 1 byte
	private short numConcession; //+25 1 byte
	private String idDocRef;	//+26 4 Bytes
	/**
	 * LOC1 values have no fixed width here. The constructor advances by getFullLOC1().length after
	 * each one, so every later offset depends on how the locations before it decode.
	 */
	private LOC1 origin; //+30
	private LOC1 destination;
	private LOC1 altOrigin;
	private LOC1 altDestination;
	private String routeCode; //5B
	private Calendar outPortionValidFrom;
	private Calendar rtnPortionValidFrom;
	private String restrictionCode; //2B
	private DayOfWeek daysTravelPermitted;
	private DayOfWeek daysRestrictionApplies;
	private Amount amountPaid;	//5B
	private LOC1 vendorLocation;
	/**
	 * Every array below is sized from a decoded count, so an absent section gives an empty array
	 * rather than null.
	 */
	private short[] associatedIPEs; //numAssociatedIPEs  * 1B
	private Discount[] discounts; //numDiscounts * 11B
	private String[] supplements; //numSupplements * 3B 
	private Interchange[] interchanges;
	private Transfer[] transfers; //numTransferTypes * 3B
	private Restriction[] restrictions;
	private VehicleRestriction[] vehicleRestrictions;
	private RoutingPoint[] routingPoints;

	/**
	 * Stays null unless the header bitmap reports passenger details, in which case 21 bytes are
	 * read into it.
	 */
	private PaxDetails paxDetails; //1 * 21B
	
	/*
	* (non-Javadoc)
	* @see com.ixmeto.rtd.enabler.types.itso.ipe.IPE#getNewestVR()
	*/
	@Override
	public VRType24 getNewestVR() {
		// Narrows the inherited result to VRType24. A null passes through the cast, but a stored
		// record of any other class throws ClassCastException.
		return (VRType24) super.getNewestVR();
	}
	
	/**
	 * Reads the fixed fields at absolute indexes, then walks pos from 30 through the four
	 * locations, the route, two dates, the restriction code, the day sets, the payment, the vendor
	 * location and the counted sections, and finally hands pos to parseTrailer. The block order is
	 * the on-wire order, so moving or resizing any block shifts every later read. A buffer shorter
	 * than the decoded layout ends construction with an IndexOutOfBoundsException from an array
	 * access.
	 */
	Type24(IPEDirEntry ipeDir, byte[] rawBytes, int offset) throws IndexOutOfBoundsException {
		// The superclass parses from index 0 of the same array, and every index below is likewise
		// absolute within rawBytes.
		super(ipeDir, rawBytes, 0);
		this.removeDate = ByteUtils.b2s(rawBytes[2]);
		// Big-endian 16-bit value: bytes 0x12, 0x34 give 0x1234 = 4660. Masking with 0xFF stops
		// bytes above 0x7F from sign-extending into the high bits.
		this.productRetailer = ((rawBytes[3] & 0xFF)<<8) | (rawBytes[4] & 0xFF);
		// Example: byte 5 = 0xAB and byte 6 = 0xC5 give flags 0xABC. The next line takes the
		// remaining low nibble, 5, as productTypeEncoding.
		this.flags = ((rawBytes[5] & 0xFF)<<4) | ((rawBytes[6] & 0xF0)>>>4);
		this.productTypeEncoding = (byte) (rawBytes[6] & 0x0F);

		this.ticketNum = ByteUtils.byteArrayToString(rawBytes, 7, 4);
		// Byte 11 packs four 2-bit counts from the high bits down. For example, 0x9C (10 01 11 00)
		// gives 2 associated IPEs, 1 discount, 3 supplements and 0 transfer types.
		this.numAssociatedIPEs = (byte) ((rawBytes[11] & 0xC0) >>> 6);
		this.numDiscounts = (byte) ((rawBytes[11] & 0x30) >>> 4);
		this.numSupplements = (byte) ((rawBytes[11] & 0x0C) >>> 2);
		this.numTransferTypes = (byte) (rawBytes[11] & 0x03);
		// Byte 12 holds the interchange count in bits 7-5 and the time-band count in bits 4-2. Its
		// last two bits start the vehicle restriction count.
		this.numInterchanges = (byte) ((rawBytes[12] & 0xE0) >>> 5);
		this.numRestrictionTimeBands  = (byte) ((rawBytes[12] & 0x1C) >>> 2);
		// Three bits spanning two bytes: byte 12 bits 1-0 become the high bits and byte 13 bit 7
		// the low bit. So 0b10 with a set top bit gives 0b101 = 5 records.
		this.numVehicleSpecificRestrictions  = (byte) (((rawBytes[12] & 0x03) << 1) | ((rawBytes[13] & 0x80) >>> 7));
		this.numRoutingPoints   = (byte) ((rawBytes[13] & 0x70) >>> 4);
		// values() is in declaration order, and the 3-bit field in byte 13 bits 3-1 (0 to 7)
		// indexes it. A value at or beyond the number of constants throws
		// ArrayIndexOutOfBoundsException before any later field is read.
		ITSOCodeResolver.AccomodationClassCode[] vals = ITSOCodeResolver.AccomodationClassCode.values();
		this.classCode = vals[(rawBytes[13] & 0x0E) >>> 1];
		// Six bits from byte 13 bit 0 and byte 14 bits 7-3. For example, 1 and 0xA0 (10100 in the
		// top five bits) give (1 << 5) | 20 = 52.
		this.autoRenewTimeAfterExpiry = (byte) (((rawBytes[13] & 0x1) << 5 ) | ((rawBytes[14] & 0xF8) >>> 3));
		// This and the next two values are 9 bits each, chained so that each starts where the
		// previous one ended. Here byte 14 bits 2-0 sit above byte 15 bits 7-2, so 0b001 and 0x08
		// give 64 | 2 = 66.
		this.numJourneysSold = (short) (((rawBytes[14] & 0x7) << 6 ) | ((rawBytes[15] & 0xFC) >>> 2));
		this.outPeriodValidity = (short) (((rawBytes[15] & 0x3) << 7 ) | ((rawBytes[16] & 0xFE) >>> 1));
		// Byte 16 bit 0 is the high bit over all of byte 17, so the range is 0 to 511; bytes 0x01,
		// 0xFF give 511.
		this.rtnPeriodValidity = (short) (((rawBytes[16] & 0x1) << 8 ) | ((rawBytes[17] & 0xFF)));
		this.operatorSpecificity = ByteUtils.byteArrayToString(rawBytes, 18, 2);
		this.faresTypeOfTicket = ByteUtils.byteArrayToString(rawBytes, 20, 3);
		this.numAdults = ByteUtils.b2s(rawBytes[23]);
		this.numChildren = ByteUtils.b2s(rawBytes[24]);
		this.numConcession  = ByteUtils.b2s(rawBytes[25]);
		this.idDocRef = ByteUtils.byteArrayToString(rawBytes, 26, 4);
		// Byte 30 is the first position that is not fixed. From here on, only pos tracks where the
		// next field begins.
		int pos = 30;
		this.origin = new LOC1(pos, rawBytes);
		// Each LOC1 reports its own encoded size, so the four locations can only be read one after
		// another.
		pos += this.origin.getFullLOC1().length;
		this.destination = new LOC1(pos, rawBytes);
		pos += this.destination.getFullLOC1().length;
		this.altOrigin = new LOC1(pos, rawBytes);
		pos += this.altOrigin.getFullLOC1().length;
		this.altDestination = new LOC1(pos, rawBytes);
		pos += this.altDestination.getFullLOC1().length;
		// A fixed 5-byte route code is followed by two 3-byte date-time values. The pos increments
		// must match the widths these helpers read, or every following field would be misaligned.
		this.routeCode = ByteUtils.byteArrayToString(rawBytes, pos, 5);
		pos += 5;
		this.outPortionValidFrom = CalendarUtils.byteArrayToDTS(rawBytes, pos);
		pos += 3;
		this.rtnPortionValidFrom = CalendarUtils.byteArrayToDTS(rawBytes, pos);
		pos += 3;
		this.restrictionCode = ByteUtils.byteArrayToString(rawBytes, pos, 2);
		pos += 2;
		// Each day set is one byte; the pos++ inside the index both reads and advances.
		this.daysTravelPermitted = new DayOfWeek(ByteUtils.b2s(rawBytes[pos++]));
		this.daysRestrictionApplies = new DayOfWeek(ByteUtils.b2s(rawBytes[pos++]));
		// one byte holding two nibbles, followed by a 4-byte amount
		byte paymentMethod = (byte) ((rawBytes[pos] & 0xF0)>>> 4);
		// The high nibble is the payment method and the low nibble the currency code. Only this
		// second read post-increments, which moves pos onto the first amount byte.
		byte currencyCode = (byte) (rawBytes[pos++] & 0x0F);
		// Four bytes are assembled big-endian into a signed int, so 00 00 01 F4 gives 500. A first
		// byte of 0x80 or more makes the amount negative.
		int amount = ((rawBytes[pos++] & 0xFF)<<24);
		amount = amount | ((rawBytes[pos++] & 0xFF)<<16);
		amount = amount | ((rawBytes[pos++] & 0xFF)<<8);
		amount = amount | (rawBytes[pos++] & 0xFF); 
		this.amountPaid = new Amount(currencyCode, (short) 0, paymentMethod, amount);
		// The vendor location follows the payment, and its LOC1 size decides where the counted
		// sections start.
		this.vendorLocation = new LOC1(pos, rawBytes);
		pos += this.vendorLocation.getFullLOC1().length;
		// The counted sections follow in a fixed order: associated IPEs (1 byte each), discounts
		// (11), supplements (3), interchanges (variable), transfers (3), time bands (variable),
		// vehicle restrictions (variable) and routing points (variable). With a count of zero a
		// loop body never runs and pos is left unchanged.
		this.associatedIPEs = new short[this.numAssociatedIPEs];
		for (int i=0; i<this.numAssociatedIPEs; i++) {
			this.associatedIPEs[i]= ByteUtils.b2s(rawBytes[pos++]);
		}
		this.discounts = new Discount[this.numDiscounts];
		for (int i=0; i<this.numDiscounts; i++) {
			// Discount works on its own copy of pos, so the caller must advance by the same 11
			// bytes Discount consumes: a 5-byte code, a 4-byte amount and 2 packed bytes.
			this.discounts[i] = new Discount(pos, rawBytes);
			pos += 11;
		}
		this.supplements = new String[this.numSupplements];
		for (int i=0; i<this.numSupplements; i++) {
			// Supplements are decoded with the platform default charset rather than through
			// ByteUtils, then trimmed. An entry with surrounding whitespace therefore comes back
			// shorter than 3 characters.
			this.supplements[i] = new String(rawBytes, pos, 3);
			this.supplements[i] = this.supplements[i].trim();
			pos += 3;
		}
		this.interchanges = new Interchange[this.numInterchanges];
		for (int i=0; i<this.numInterchanges; i++) {
			// Interchange stores its consumed byte count in length, because its two LOC1 values
			// make its size vary. The outer class can read that private field directly because the
			// class is nested.
			this.interchanges[i] = new Interchange(pos, rawBytes);
			pos += this.interchanges[i].length;
		}
		this.transfers = new Transfer[this.numTransferTypes];
		for (int i=0; i<this.numTransferTypes; i++) {
			// Transfer also reads from its own copy of pos, so this fixed step of 3 must stay in
			// line with the three bytes it decodes.
			this.transfers[i] = new Transfer(pos, rawBytes);
			pos += 3;
		}
		this.restrictions = new Restriction[this.numRestrictionTimeBands];
		for (int i=0; i<this.numRestrictionTimeBands; i++) {
			this.restrictions[i] = new Restriction(pos, rawBytes);
			// Uses the same length pattern as interchanges: each time band spans two operator
			// bytes, a LOC1 and four packed bytes.
			pos += this.restrictions[i].length;
		}
		this.vehicleRestrictions = new VehicleRestriction[this.numVehicleSpecificRestrictions];
		for (int i=0; i<this.numVehicleSpecificRestrictions; i++) {
			this.vehicleRestrictions[i] = new VehicleRestriction(pos, rawBytes);
			// Each vehicle restriction spans its LOC1 plus 8 bytes, taken from its length field.
			pos += this.vehicleRestrictions[i].length;
		}
		this.routingPoints = new RoutingPoint[this.numRoutingPoints];
		for (int i=0; i<this.numRoutingPoints; i++) {
			this.routingPoints[i] = new RoutingPoint(pos, rawBytes);
			// Each routing point spans its LOC1 plus one byte.
			pos += this.routingPoints[i].length;
		}
		// Passenger details are read only when the header bitmap test in isPaxDetailPresent
		// passes. Otherwise paxDetails stays null and pos does not move.
		if (this.isPaxDetailPresent()) {
			this.paxDetails = new PaxDetails(pos, rawBytes);
			pos +=21;
		}
		// pos now points just past the last decoded section, and the inherited parseTrailer
		// continues from there. Any width mistake above therefore also shifts the trailer.
		parseTrailer(rawBytes, pos);
	}

	/**
	 * Returns whether the Passenger details area is present
	 * @return true if the passenger details are present
	 */
	public boolean isPaxDetailPresent() {
		// Reads the header bitmap held by the superclass, not this record's flags. It can
		// therefore differ from getContainsPassengerDetails, which tests index 6 of flags, and it
		// is the test that decides whether the constructor reads the 21-byte passenger block.
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 1);
	}

	/**
	 * Returns whether the optional fields are present
	 * @return true if the optional fields are present
	 */
	public boolean getAreOptionalFieldsPresent() {
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 2);
	}

	/**
	 * Returns whether the Number Of Reservations field is present
	 * @return true if the number of reservations field is present
	 */
	public boolean isNumReservationsPresent() {
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 3);
	}

	/**
	 * @return ContainsFollowOn
	 */
	public boolean getContainsFollowOn() {
		// Each flag getter tests one index of the 12-bit flags value with ByteUtils.isBitSet,
		// using indexes 0 through 9 in turn. Which physical bit an index maps to is decided by
		// isBitSet.
		return ByteUtils.isBitSet(this.flags, 0);
	}

	/**
	 * @return ContainsDuplicate
	 */
	public boolean getContainsDuplicate() {
		return ByteUtils.isBitSet(this.flags, 1);
	}

	/**
	 * @return ContainsReplacement
	 */
	public boolean getContainsReplacement() {
		return ByteUtils.isBitSet(this.flags, 2);
	}

	/**
	 * @return ContainsUnfulfilledWarrant
	 */
	public boolean getContainsUnfufilledWarrant() {
		return ByteUtils.isBitSet(this.flags, 3);
	}
	
	/**
	 * @return ContainsCarnet
	 */
	public boolean getContainsCarnet() {
		return ByteUtils.isBitSet(this.flags, 4);
	}
	
	/**
	 * @return TestTicket
	 */
	public boolean isTestTicket() {
		return ByteUtils.isBitSet(this.flags, 5);
	}

	/**
	 * @return ContainsPassengerDetails
	 */
	public boolean getContainsPassengerDetails() {
		return ByteUtils.isBitSet(this.flags, 6);
	}

	/**
	 * @return ReservationMandatory
	 */
	public boolean isReservationMandatory() {
		return ByteUtils.isBitSet(this.flags, 7);
	}

	/**
	 * @return CompanionPermitted
	 */
	public boolean isCompanionPermitted() {
		return ByteUtils.isBitSet(this.flags, 8);
	}

	/**
	 * @return isAutoRenewEnabled
	 */
	public boolean isAutoRenewEnabled() {
		return ByteUtils.isBitSet(this.flags, 9);
	}

	/**
	 * @return removeDate
	 */
	public short getRemoveDate() {
		return this.removeDate;
	}

	/**
	 * @return productRetailerId
	 */
	public int getProductRetailer() {
		return this.productRetailer;
	}

	/**
	 * 
	 * @return flags (bitmap)
	 */
	public int getFlags() {
		return this.flags;
	}

	/**
	 * @return productTypeEncoding
	 */
	public byte getProductTypeEncoding() {
		return this.productTypeEncoding;
	}

	/**
	 * @return ticketNum
	 */
	public String getTicketNum() {
		return this.ticketNum;
	}

	/**
	 * @return numAssociatedIPEs
	 */
	public byte getNumAssociatedIPEs() {
		return this.numAssociatedIPEs;
	}

	/**
	 * @return numDiscounts  
	 */
	public byte getNumDiscounts() {
		return this.numDiscounts;
	}

	/**
	 * @return numSupplements
	 */
	public byte getNumSupplements() {
		return this.numSupplements;
	}

	/**
	 * @return numTransferTypes
	 */
	public byte getNumTransferTypes() {
		return this.numTransferTypes;
	}

	/**
	 * @return numInterchanges
	 */
	public byte getNumInterchanges() {
		return this.numInterchanges;
	}

	/**
	 * @return numRestrictionTimeBands
	 */
	public byte getNumRestrictionTimeBands() {
		return this.numRestrictionTimeBands;
	}

	/**
	 * @return numVehicleSpecificRestrictions
	 */
	public byte getNumVehicleSpecificRestrictions() {
		return this.numVehicleSpecificRestrictions;
	}

	/**
	 * @return numRoutingPoints
	 */
	public byte getNumRoutingPoints() {
		return this.numRoutingPoints;
	}

	/**
	 * @return autoRenewTimeAfterExpiry
	 */
	public byte getAutoRenewTimeAfterExpiry() {
		return this.autoRenewTimeAfterExpiry;
	}

	/**
	 * @return numJourneysSold
	 */
	public short getNumJourneysSold() {
		return this.numJourneysSold;
	}

	/**
	 * @return outPeriodValidity
	 */
	public short getOutPeriodValidity() {
		return this.outPeriodValidity;
	}

	/**
	 * @return rtnPeriodValidity
	 */
	public short getRtnPeriodValidity() {
		return this.rtnPeriodValidity;
	}

	/**
	 * @return operatorSpecificity
	 */
	public String getOperatorSpecificity() {
		return this.operatorSpecificity;
	}

	/**
	 * @return faresTypeOfTicket
	 */
	public String getFaresTypeOfTicket() {
		return this.faresTypeOfTicket;
	}

	/**
	 * 
	 * @return adults
	 */
	public short getNumAdults() {
		return this.numAdults;
	}

	/**
	 * 
	 * @return children
	 */
	public short getNumChildren() {
		return this.numChildren;
	}

	/**
	 * @return concession
	 */
	public short getNumConcession() {
		return this.numConcession;
	}

	/**
	 * @return idDocRef
	 */
	public String getIdDocRef() {
		return this.idDocRef;
	}

	/**
	 * Origin Location.
	 * @see LOC1
	 * @return origin
	 */
	public LOC1 getOrigin() {
		return this.origin;
	}

	/**
	 * Destination Location.
	 * @see LOC1
	 * @return destination
	 */
	public LOC1 getDestination() {
		return this.destination;
	}

	/**
	 * Alternative Origin Location. For use as an alternative to origin.
	 * @see LOC1
	 * @return altOrigin
	 */
	public LOC1 getAltOrigin() {
		return this.altOrigin;
	}

	/**
	 * Alternative Destination Location. For use as an alternative to destination.
	 * @see LOC1
	 * @return altDestination
	 */
	public LOC1 getAltDestination() {
		return this.altDestination;
	}

	/**
	 * @return outPortionValidFrom	 
	 */
	public Calendar getOutPortionValidFrom() {
		return this.outPortionValidFrom;
	}

	/**
	 * @return rtnPortionValidFrom
	 */
	public Calendar getRtnPortionValidFrom() {
		return this.rtnPortionValidFrom;
	}

	/**
	 * @return restrictionCode
	 */
	public String getRestrictionCode() {
		return this.restrictionCode;
	}

	/**
	 * @return daysTravelPermitted
	 */
	public DayOfWeek getDaysTravelPermitted() {
		return this.daysTravelPermitted;
	}

	/**
	 * @return daysRestrictionApplies
	 */
	public DayOfWeek getDaysRestrictionApplies() {
		return this.daysRestrictionApplies;
	}

	/**
	 * Vendor Location.
	 * @see LOC1
	 * @return vendorLocation
	 */
	public LOC1 getVendorLocation() {
		return this.vendorLocation;
	}

	/**
	 * @return classCode
	 */
	public ITSOCodeResolver.AccomodationClassCode getClassCode() {
		return this.classCode;
	}
	
	/**
	 * @return amountPaid
	 */
	public Amount getAmountPaid() {
		return this.amountPaid;
	}
	
	/**
	 * @return routeCode
	 */
	public String getRouteCode() {
		return this.routeCode;
	}

	/**
	 * @return associatedIPEs
	 */
	public short[] getAssociatedIPEs() {
		// The array getters return clone(), a shallow copy. Callers can replace or reorder entries
		// without touching this object, but in the object arrays the element records themselves
		// are shared.
		return this.associatedIPEs.clone();
	}

	/**
	 * @return discounts
	 */
	public Discount[] getDiscounts() {
		return this.discounts.clone();
	}

	/**
	 * @return supplements
	 */
	public String[] getSupplements() {
		return this.supplements.clone();
	}

	/**
	 * @return interchanges
	 */
	public Interchange[] getInterchanges() {
		return this.interchanges.clone();
	}

	/**
	 * @return transfers
	 */
	public Transfer[] getTransfers() {
		return this.transfers.clone();
	}

	/**
	 * @return restrictions
	 */
	public Restriction[] getRestrictions() {
		return this.restrictions.clone();
	}

	/**
	 * @return vehicleRestrictions
	 */
	public VehicleRestriction[] getVehicleRestrictions() {
		return this.vehicleRestrictions.clone();
	}

	/**
	 * @return routingPoints
	 */
	public RoutingPoint[] getRoutingPoints() {
		return this.routingPoints.clone();
	}

	/**
	 * @return paxDetails
	 */
	public PaxDetails getPaxDetails() {
		// Returns null when the header bitmap said no passenger block was encoded.
		return this.paxDetails;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixmeto.rtd.enabler.types.itso.ipe.IPE#toString()
	 */
	@Override
	public String toString() {
		// Starts from the inherited description, appends this record's fields, then the inherited
		// trailer values and a closing bracket.
		StringBuilder theBuilder = new StringBuilder(super.toString());
		
		theBuilder.append(", removeDate=");
		theBuilder.append(this.removeDate);
		theBuilder.append(", productRetailer=");
		theBuilder.append(this.productRetailer);
		// Flags are shown through their getters, one decoded boolean each, rather than as the raw
		// 12-bit value.
		theBuilder.append(", containsFollowOn=");
		theBuilder.append(this.getContainsFollowOn());
		theBuilder.append(", containsDuplicate=");
		theBuilder.append(this.getContainsDuplicate());
		theBuilder.append(", containsReplacement=");
		theBuilder.append(this.getContainsReplacement());
		theBuilder.append(", containsUnfufilledWarrant=");
		theBuilder.append(this.getContainsUnfufilledWarrant());
		theBuilder.append(", containsCarnet=");
		theBuilder.append(this.getContainsCarnet());
		theBuilder.append(", isTestTicket=");
		theBuilder.append(this.isTestTicket());
		theBuilder.append(", containsPassengerDetails=");
		theBuilder.append(this.getContainsPassengerDetails());
		theBuilder.append(", isReservationMandatory=");
		theBuilder.append(this.isReservationMandatory());
		theBuilder.append(", isCompanionPermitted=");
		theBuilder.append(this.isCompanionPermitted());
		theBuilder.append(", isAutoRenewEnabled=");
		theBuilder.append(this.isAutoRenewEnabled());
		theBuilder.append(", productTypeEncoding=");
		theBuilder.append(this.productTypeEncoding);
		theBuilder.append(", ticketNum=");
		theBuilder.append(this.ticketNum);
		theBuilder.append(", classCode=");
		theBuilder.append(this.classCode);
		theBuilder.append(", AutoRenewAfterExpTime=");
		theBuilder.append(this.autoRenewTimeAfterExpiry);
		theBuilder.append(", numJourneysSold=");
		theBuilder.append(this.numJourneysSold);
		theBuilder.append(", outPeriodValidity=");
		theBuilder.append(this.outPeriodValidity);
		theBuilder.append(", rtnPeriodValidity=");
		theBuilder.append(this.rtnPeriodValidity);
		theBuilder.append(", operatorSpecificity=");
		theBuilder.append(this.operatorSpecificity);
		theBuilder.append(", faresTypeOfTicket=");
		theBuilder.append(this.faresTypeOfTicket);
		theBuilder.append(", adults=");
		theBuilder.append(this.numAdults);
		theBuilder.append(", children=");
		theBuilder.append(this.numChildren);
		theBuilder.append(", concession=");
		theBuilder.append(this.numConcession);
		theBuilder.append(", idDocRef=0x");
		theBuilder.append(this.idDocRef);
		theBuilder.append(", origin=");
		theBuilder.append(this.origin);
		theBuilder.append(", destination=");
		theBuilder.append(this.destination);
		theBuilder.append(", altOrigin=");
		theBuilder.append(this.altOrigin);
		theBuilder.append(", altDestination=");
		theBuilder.append(this.altDestination);
		theBuilder.append(", routeCode=0x");
		theBuilder.append(this.routeCode);
		theBuilder.append(", outPortionValidFrom=");
        theBuilder.append(CalendarUtils.getRTDSFormattedDateWithTime(this.outPortionValidFrom));
		theBuilder.append(", rtnPortionValidFrom=");
        theBuilder.append(CalendarUtils.getRTDSFormattedDateWithTime(this.rtnPortionValidFrom));
		theBuilder.append(", rstrnCode=0x");
		theBuilder.append(this.restrictionCode);
		theBuilder.append(", daysCanTravel=");
		theBuilder.append(this.daysTravelPermitted);
		theBuilder.append(", daysRstrnApplies=");
		theBuilder.append(this.daysRestrictionApplies);
		theBuilder.append(", amountPaid=");
		theBuilder.append(this.amountPaid);
		theBuilder.append(", vendorLocation=");
		theBuilder.append(this.vendorLocation);
		theBuilder.append(", associatedIPEs=");
		// Arrays.toString renders each nested record through its own toString, and renders an
		// empty section as [].
		theBuilder.append(Arrays.toString(this.associatedIPEs));
		theBuilder.append(", discounts=");
		theBuilder.append(Arrays.toString(this.discounts));
		theBuilder.append(", supplements=");
		theBuilder.append(Arrays.toString(this.supplements));
		theBuilder.append(", interchanges=");
		theBuilder.append(Arrays.toString(this.interchanges));
		theBuilder.append(", transfers=");
		theBuilder.append(Arrays.toString(this.transfers));
		theBuilder.append(", restrictions=");
		theBuilder.append(Arrays.toString(this.restrictions));
		theBuilder.append(", vehicleRstrns=");
		theBuilder.append(Arrays.toString(this.vehicleRestrictions));
		theBuilder.append(", routingPoints=");
		theBuilder.append(Arrays.toString(this.routingPoints));
		// Passenger details are printed only under the same test that gated their parsing, so a
		// null field is not shown. The IIN follows the inherited isIINPresent test.
		if (this.isPaxDetailPresent()) {
			theBuilder.append(", paxDetails=");
			theBuilder.append(this.paxDetails);
		}
		if (this.isIINPresent()) {
			theBuilder.append(", IIN=");
			theBuilder.append(this.iin);
		}
		// instanceID, seal and the VRDG list come from the superclass; seal is turned into text
		// through ByteUtils.byteArrayToString.
		theBuilder.append(", instanceID=");
		theBuilder.append(this.instanceID);
		theBuilder.append(", seal=0x");
		theBuilder.append(ByteUtils.byteArrayToString(this.seal));
		theBuilder.append(", VRDGs=");
		theBuilder.append(getVRDGs());
		theBuilder.append("]");
		
		return theBuilder.toString();
	}

	/**
	 * One 11-byte discount entry. The outer constructor steps over it with a fixed 11, so this
	 * layout's width cannot change unless that step changes with it.
	 */
	public static class Discount implements Serializable {

		private static final long serialVersionUID = 1L;
		private String discountCode;
		private int discountAmount;
		private short discountPercentage; 
		private String discountCodeType;
		
		/**
		 * pos is a parameter copy, so the increments here never reach the caller.
		 */
		private Discount(int pos, byte[] rawBytes) throws IndexOutOfBoundsException {
			this.discountCode = ByteUtils.byteArrayToString(rawBytes, pos, 5);
			pos += 5;
			// A four-byte big-endian amount, built the same way as amountPaid in the outer
			// constructor.
			int amount = ((rawBytes[pos++] & 0xFF)<<24);
			amount = amount | ((rawBytes[pos++] & 0xFF)<<16);
			amount = amount | ((rawBytes[pos++] & 0xFF)<<8);
			amount = amount | (rawBytes[pos++] & 0xFF); 
			this.discountAmount = amount;
			// A 10-bit percentage: all of the tenth byte above the top two bits of the eleventh,
			// so bytes 0x19, 0x40 give (25 << 2) | 1 = 101. The second read does not advance pos,
			// so the next line reads the same eleventh byte.
			this.discountPercentage = (short) (((rawBytes[pos++] & 0xFF) << 2) | ((rawBytes[pos] & 0xC0) >> 6) );
			// Bits 5-1 of the eleventh byte form a 5-bit code type (0 to 31), which
			// ByteUtils.byteToString turns into text; bit 0 is not read.
			this.discountCodeType = ByteUtils.byteToString((byte) ((rawBytes[pos++] & 0x3E) >>> 1));
		}

		/**
		 * @return discountCode
		 */
		public String getDiscountCode() {
			return this.discountCode;
		}

		/**
		 * @return discountAmount
		 */
		public int getDiscountAmount() {
			return this.discountAmount;
		}

		/**
		 * @return discountPercentage
		 */
		public short getDiscountPercentage() {
			return this.discountPercentage;
		}

		/**
		 * @return discountCodeType
		 */
		public String getDiscountCodeType() {
			return this.discountCodeType;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder theBuilder = new StringBuilder("Discount [discountCode=0x");
			theBuilder.append(this.discountCode);
			theBuilder.append(", discountAmount=");
			theBuilder.append(this.discountAmount);
			theBuilder.append(", discountPercentage=");
			theBuilder.append(this.discountPercentage);
			theBuilder.append(", discountCodeType=");
			theBuilder.append(this.discountCodeType);
			theBuilder.append("]");
			
			return theBuilder.toString();
		}
	}

	/**
	 * One interchange: an exit location, an entry location and one byte whose top six bits give
	 * the permitted time. Its size is the two LOC1 sizes plus one.
	 */
	public static class Interchange implements Serializable {
		
		private static final long serialVersionUID = 1L;
		private LOC1 exit = null;
		private LOC1 entry = null;
		private byte permittedTime;
		
		//number of bytes read for this entry
		private int length;
		
		private Interchange(int offset, byte[] rawBytes) throws IndexOutOfBoundsException {
			int pos = offset;
			this.exit = new LOC1(pos, rawBytes);
			pos += this.exit.getFullLOC1().length;
			this.entry = new LOC1(pos, rawBytes);
			pos += this.entry.getFullLOC1().length;
			// Only bits 7-2 are kept, giving 0 to 63; for example, 0x2B (001010 11) gives 10.
			this.permittedTime = (byte) ((rawBytes[pos] & 0xFC)>>>2);
			pos += 1;
			
			// The outer constructor adds this to its running position to reach the next record.
			this.length = pos - offset;
		}

		/**
		 * @return exit
		 */
		public LOC1 getInterchangeExit() {
			return this.exit;
		}

		/**
		 * @return entry
		 */
		public LOC1 getInterchangeEntry() {
			return this.entry;
		}

		/**
		 * @return permittedTime
		 */
		public byte getPermittedInterchangeTime() {
			return this.permittedTime;
		}

		@Override
		public String toString() {
			StringBuilder theBuilder = new StringBuilder("Interchange [exit=");
			theBuilder.append(this.exit);
			theBuilder.append(", entry=");
			theBuilder.append(this.entry);
			theBuilder.append(", permittedTime=");
			theBuilder.append(this.permittedTime);
			theBuilder.append("]");
			
			return theBuilder.toString();
		}
		
		
	}
	
	/**
	 * One 3-byte transfer entitlement. Nothing records its length, so the outer loop's fixed step
	 * of 3 has to match these reads.
	 */
	public static class Transfer implements Serializable {
		
		private static final long serialVersionUID = 1L;
		private short entitlementType;
		private short numTransfers;
		private byte extendedValidityPeriod;
		
		
		private Transfer(int pos, byte[] rawBytes) throws IndexOutOfBoundsException {
			this.entitlementType = ByteUtils.b2s(rawBytes[pos]);
			pos +=1;
			// Nine bits: the whole second byte above the top bit of the third, read through pos +
			// 1 before pos moves. Bytes 0x05 and 0x80 give 11.
			this.numTransfers = (short) (((rawBytes[pos] & 0xFF) << 1) |  ((rawBytes[pos + 1] & 0x80) >>> 7));
			pos +=1;
			// Keeps the low six bits of the third byte (0 to 63). Bit 7 already belongs to
			// numTransfers, and bit 6 is not read.
			this.extendedValidityPeriod = (byte) (rawBytes[pos] & 0x3F);
		}

		/**
		 *@return entitlementType 
		 */
		public short getEntitlementType() {
			return this.entitlementType;
		}

		/**
		 * @return numTransfers
		 */
		public int getNumTransfers() {
			return this.numTransfers;
		}

		/**
		 * @return extendedValidityPeriod
		 */
		public byte getExtendedValidityPeriod() {
			return this.extendedValidityPeriod;
	}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder theBuilder = new StringBuilder("Transfer [entitlementType=");
			theBuilder.append(this.entitlementType);
			theBuilder.append(", numTransfers=");
			theBuilder.append(this.numTransfers);
			theBuilder.append(", extendedValidityPeriod=");
			theBuilder.append(this.extendedValidityPeriod);
			theBuilder.append("]");

			return theBuilder.toString();
		}
	}

	/**
	 * One time-band restriction: 2 operator bytes, a LOC1, and four packed bytes holding a 2-bit
	 * flag, two 11-bit times and two booleans.
	 */
	public static class Restriction implements Serializable {
		
		private static final long serialVersionUID = 1L;
		private String operatorApplicability;
		private LOC1 locationApplicability;
		private byte timeBandFlag; 
		private short startTime;
		private short endTime;
		private boolean onArrive =false;
		private boolean isValidInTimeBand = false;

		//number of bytes read for this entry
		private int length;
		
		private Restriction(int offset, byte[] rawBytes) throws IndexOutOfBoundsException {
			int pos = offset;
			this.operatorApplicability = ByteUtils.byteArrayToString(rawBytes, pos, 2);
			pos += 2;
			this.locationApplicability = new LOC1(pos, rawBytes);
			pos += this.locationApplicability.getFullLOC1().length;
			// The first packed byte carries the flag in bits 7-6 and the high six bits of the
			// start time in bits 5-0.
			this.timeBandFlag = (byte) ((rawBytes[pos] & 0xC0)>>>6);
			// Java evaluates the left operand first, so pos++ moves to the next byte before
			// rawBytes[pos] is read. For example, 0x45 then 0xA3 give flag 1 and start (5 << 5) |
			// 20 = 180, leaving 3 as the end time's high bits.
			this.startTime = (short) (((rawBytes[pos++] & 0x3F) << 5) | (rawBytes[pos] & 0xF8)>>>3);
			// The end time takes the low three bits of the second packed byte over all of the
			// third, so both times range 0 to 2047. With 3 and 0x20 the end time is 800.
			this.endTime = (short) ((rawBytes[pos++] & 0x07)<<8 | (rawBytes[pos++] & 0xFF));
			// The fourth packed byte supplies onArrive from bit 7 and isValidInTimeBand from bit
			// 6. Its other bits are ignored, and pos moves past it on the next line.
			this.onArrive = ((rawBytes[pos] & 0x80)==0x80)? true : false;
			this.isValidInTimeBand = ((rawBytes[pos++] & 0x40)==0x40)? true : false;
			
			this.length = pos - offset;
		}

		/**
		 * @return operatorApplicability
		 * 2B
		 */
 		public String getOperatorApplicability() {
			return this.operatorApplicability;
		}

		/**
		 * @return locationApplicability
		 * @see LOC1
		 */
		public LOC1 getLocationApplicability() {
			return this.locationApplicability;
		}

		/**
		 * @return timeBandFlag
		 * 2 bits
		 */
		public byte getTimeBandFlag() {
			return this.timeBandFlag;
		}

		/**
		 * @return startTime
		 * 11 bits
		 */
		public short getStartTime() {
			return this.startTime;
		}

		/**
		 * @return endTime
		 * 11 bits
		 */
		public short getEndTime() {
			return this.endTime;
		}

		/**
		 * @return onArrive
		 */
		public boolean isOnArrive() {
		return this.onArrive;
	}

		/**
		 * @return isValidInTimeBand
		 */
		public boolean isValidInTimeBand() {
			return this.isValidInTimeBand;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder theBuilder = new StringBuilder("Restriction [operatorApplicability=");
			theBuilder.append(this.operatorApplicability);
			theBuilder.append(", locationApplicability=");
			theBuilder.append(this.locationApplicability);
			theBuilder.append(", timeBandFlag=");
			theBuilder.append(this.timeBandFlag);
			theBuilder.append(", startTime=");
			theBuilder.append(this.startTime);
			theBuilder.append(", endTime=");
			theBuilder.append(this.endTime);
			theBuilder.append(", onArrive=");
			theBuilder.append(this.onArrive);
			theBuilder.append(", isValidInTimeBand=");
			theBuilder.append(this.isValidInTimeBand);
			theBuilder.append("]");

			return theBuilder.toString();
		}
	}

	/**
	 * One vehicle-specific restriction: a departure location, a 6-byte service ID, and two bytes
	 * holding an 11-bit departure time and a restriction bit.
	 */
	public static class VehicleRestriction implements Serializable {
		
		private static final long serialVersionUID = 1L;
		private LOC1 departureLocation = null;
		private String serviceID = null;
		private short vehicleDepartureTime;
		private boolean isRestriction = false;
		
		//number of bytes read for this entry
		private int length;
		
		private VehicleRestriction(int offset, byte[] rawBytes) throws IndexOutOfBoundsException {
			int pos = offset;
			this.departureLocation = new LOC1(pos, rawBytes);
			pos += this.departureLocation.getFullLOC1().length;
			this.serviceID = ByteUtils.byteArrayToString(rawBytes, pos, 6);
			pos += 6;
			// The whole first byte sits over the top three bits of the second, so 0x10 and 0x60
			// give (16 << 3) | 3 = 131, in a range of 0 to 2047. The pos++ leaves pos on the
			// second byte for the next read.
			this.vehicleDepartureTime = (short) (((rawBytes[pos++] & 0xFF)<<3) | ((rawBytes[pos] & 0xE0) >>> 5));
			// The restriction flag shares the second byte with the time's low bits;
			// ByteUtils.isBitSet decides which physical bit index 4 names.
			this.isRestriction = ByteUtils.isBitSet(rawBytes[pos], 4);
			pos += 1;
			this.length = pos - offset;
		}

		/**
		 * @return departureLocation
		 * @see LOC1
		 */
		public LOC1 getDepartureLocation() {
			return this.departureLocation;
		}

		/**
		 * @return serviceID
		 * 6B
		 */
		public String getServiceID() {
			return this.serviceID;
		}

		/**
		 * @return vehicleDepartureTime
		 * 11 bits
		 */
		public short getVehicleDepartureTime() {
			return this.vehicleDepartureTime;
		}

		/**
		 * @return isRestriction
		 * 1 bit
		 */
		public boolean isRestriction() {
			return this.isRestriction;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder theBuilder = new StringBuilder("VehicleRestriction [departureLocation=");
			theBuilder.append(this.departureLocation);
			theBuilder.append(", serviceID=0x");
			theBuilder.append(this.serviceID);
			theBuilder.append(", vehicleDepartureTime=");
			theBuilder.append(this.vehicleDepartureTime);
			theBuilder.append(", isRestriction=");
			theBuilder.append(this.isRestriction);
			theBuilder.append("]");

			return theBuilder.toString();
		}
	}

	/**
	 * A routing location followed by one byte whose top two bits hold a code, so its size is the
	 * LOC1 size plus one.
	 */
	public static class RoutingPoint implements Serializable {
		
		private static final long serialVersionUID = 1L;
		private LOC1 routingLocation = null;
		private String viaNotVia;
		
		//number of bytes read for this entry
		private int length;
		
		private RoutingPoint(int offset, byte[] rawBytes) throws IndexOutOfBoundsException {
			int pos = offset;
			this.routingLocation = new LOC1(pos, rawBytes);
			pos += this.routingLocation.getFullLOC1().length;
			// The 2-bit code (0 to 3) is handed to ByteUtils.byteToString, so callers get text
			// rather than the number.
			this.viaNotVia = ByteUtils.byteToString((byte) ((rawBytes[pos] & 0xC0)>>6));
			pos += 1;
			
			this.length = pos - offset;
		}

		/**
		 * @return routingLocation
		 */
		public LOC1 getRoutingLocation() {
			return this.routingLocation;
		}
		
		/**
		 * @return viaNotVia
		 */
		public String getViaNotVia() {
			return this.viaNotVia;
		}

		@Override
		public String toString() {
			StringBuilder theBuilder = new StringBuilder("RoutingPoint [routingLocation=");
			theBuilder.append(this.routingLocation);
			theBuilder.append(", viaNotVia=");
			theBuilder.append(this.viaNotVia);
			theBuilder.append("]");
			
			return theBuilder.toString();
		}
		
	}

	/**
	 * A fixed 21-byte passenger block, matching the outer constructor's step of 21: a 20-byte
	 * name, then a byte whose top two bits select the gender.
	 */
	public static class PaxDetails  implements Serializable {
		
		private static final long serialVersionUID = 1L;
		private String name = "";
		private ITSOCodeResolver.Gender gender;
		
		private PaxDetails(int pos, byte[] rawBytes) throws IndexOutOfBoundsException {
			// The name is decoded with the platform default charset and trimmed, so surrounding
			// padding does not reach callers and the stored name can be shorter than 20
			// characters.
			this.name = ((new String(rawBytes, pos, 20)).trim());
			// The 2-bit value (0 to 3) indexes Gender.values() in declaration order. It throws
			// ArrayIndexOutOfBoundsException if the enum has fewer constants than that value
			// needs.
			this.gender = ITSOCodeResolver.Gender.values()[(rawBytes[pos + 20 ] & 0xC0)>>>6];
		}

		/**
		 * @return name
		 * 20B, pos + 0
		 */
		public String getName() {
			return this.name;
		}

		/**
		 * @return gender
		 * top 2 bits of the byte at pos + 20
		 */
		public ITSOCodeResolver.Gender getGender() {
			return this.gender;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder theBuilder = new StringBuilder("PaxDetails [name=");
			theBuilder.append(this.name);
			theBuilder.append(", gender=");
			theBuilder.append(this.gender);
			theBuilder.append("]");

			return theBuilder.toString();
		}
	}

}
