/*
 * Parses a type-3 VGX extension from a raw byte array. The base VGX header is read first by the
 * superclass. Then come a 3-byte last-validation date-time, a LOC1 location, an 8-byte booking
 * reference and a run of Reservation records laid end to end. The number of reservations is not
 * read from these bytes; the caller must supply it. Each Reservation reports its own recordLength,
 * which the loop uses to find where the next record starts. At the end, the inherited length is
 * overwritten with the total number of bytes consumed.
 */
package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * VGX 3 fields
 */
public class VGX3 extends VGX implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Calendar dtsLastValidation;
	private LOC1 locLastValidation=null;
	private String bookingRef;
	private Reservation[] reservations=null;
	
	protected VGX3(int numReservations, int startIndex, byte[] rawData) throws IndexOutOfBoundsException {
		super(startIndex,rawData);
		// At this point length still holds the header size set by the superclass constructor, so
		// the date-time begins straight after the header.
		int index=startIndex+length;
		this.dtsLastValidation = CalendarUtils.byteArrayToDTS(rawData, index);
		// Skips the 3 bytes of the date-time just read, the same width Reservation uses for its
		// departure date-time.
		index=startIndex+length+3;
		this.locLastValidation = new LOC1(index, rawData);
		// LOC1 has no fixed width here, so the next offset comes from the parsed location's full
		// byte length.
		index=index+this.locLastValidation.getFullLOC1().length;
		// The booking reference is decoded with the platform default charset, and surrounding
		// whitespace padding is trimmed.
		this.bookingRef = new String(rawData,index,8).trim();
		index=index+8;
		List<Reservation> reservationList = new ArrayList<Reservation>();
		// A count of zero leaves the reservations as an empty array rather than null.
		for(int x=0;x<numReservations;x++){
			Reservation r = new Reservation(index,rawData);
			reservationList.add(r);
			index=index+r.recordLength;
		}
		this.reservations = reservationList.toArray(new Reservation[reservationList.size()]);
		// Example: startIndex 10 with a 4-byte header puts the date-time at 14 and the LOC1 at 17.
		// A 5-byte LOC1 puts the booking reference at 22–29. Two 30-byte reservations then end at
		// 90, so length becomes 80.
		this.length=index-startIndex;
	}

	/**
	 * @return the dtsLastValidation
	 */
	public Calendar getDtsLastValidation() {
		return dtsLastValidation;
	}

	/**
	 * @return the locLastValidation
	 */
	public LOC1 getLocLastValidation() {
		return locLastValidation;
	}

	/**
	 * @return the bookingRef
	 */
	public String getBookingRef() {
		return bookingRef;
	}

	/**
	 * @return the reservations
	 */
	public Reservation[] getReservations() {
		// Returns a copy of the array, so callers cannot replace the stored entries.
		return reservations.clone();
	}

	/* (non-Javadoc)
	 * @see com.ixmeto.rtd.enabler.types.itso.vrdg.VGX#toString()
	 */
	@Override
	public String toString() {
		return "VGX3 ["
				+ super.toString()
				+"dtsLastValidation=" + CalendarUtils.getRTDSFormattedDateWithTime(this.dtsLastValidation) + ", locLastValidation="
						+ this.locLastValidation + ", bookingRef=" + this.bookingRef + ", reservations="
						+ Arrays.toString(this.reservations) + "]";
	}

	public static class Reservation implements Serializable{

		private static final long serialVersionUID = 1L;
		
		/**
		 * Package-visible so the enclosing constructor can step past this record.
		 */
		final int recordLength;
		
		private final Calendar dtsLegDeparture;
		private final String legServiceID;
		private final LOC1 legOrigin;
		private final LOC1 legDestination;
		private final String coach;
		private final String seatNum;
		private final String accomAttribute;
		private final ITSOCodeResolver.SeatPositionCode seatDirection;
		private final ITSOCodeResolver.BerthPosition berthPosition;
		private final byte reservationType;
		private final boolean cabinShared;
		
		protected Reservation(int startIndex, byte[] rawData) throws IndexOutOfBoundsException{
			int index=startIndex;
			this.dtsLegDeparture=CalendarUtils.byteArrayToDTS(rawData, index);
			index=index+3;
			// Unlike the booking reference, the service ID and the other text fields keep any
			// padding.
			this.legServiceID=new String(rawData, index, 6);
			index=index+6;
			this.legOrigin = new LOC1(index, rawData);
			index=index+this.legOrigin.getFullLOC1().length;
			this.legDestination = new LOC1(index, rawData);
			index=index+this.legDestination.getFullLOC1().length;
			this.coach=new String(rawData, index, 2);
			index=index+2;
			this.seatNum=new String(rawData, index, 3);
			index=index+3;
			this.accomAttribute=new String(rawData, index, 4);
			index=index+4;
			// One byte packs three values. For 0x9A, the top two bits give 2, the next two give 1
			// and the low nibble gives 10. The enum lookups rely on the declaration order of the
			// enum constants.
			this.seatDirection=ITSOCodeResolver.SeatPositionCode.values()[((rawData[index]&0xC0)>>>6)];
			this.berthPosition = ITSOCodeResolver.BerthPosition.values()[((rawData[index]&0x30)>>>4)];
			this.reservationType = (byte)(rawData[index]&0x0F);
			index++;
			// Only the flag tested by isBitSet with position 7 is kept; the byte's other bits are
			// ignored.
			this.cabinShared = ByteUtils.isBitSet(rawData[index], 7);
			index++;
			// The fixed fields add up to 20 bytes, so recordLength is 20 plus the lengths of the
			// two LOC1 locations.
			this.recordLength=index-startIndex;
		}
		
		/**
		 * @return the dtsLegDeparture
		 */
		public Calendar getDtsLegDeparture() {
			return dtsLegDeparture;
		}

		/**
		 * @return the legServiceID
		 */
		public String getLegServiceID() {
			return legServiceID;
		}

		/**
		 * @return the legOrigin
		 */
		public LOC1 getLegOrigin() {
			return legOrigin;
		}

		/**
		 * @return the legDestination
		 */
		public LOC1 getLegDestination() {
			return legDestination;
		}

		/**
		 * @return the coach
		 */
		public String getCoach() {
			return coach;
		}

		/**
		 * @return the seatNum
		 */
		public String getSeatNum() {
			return seatNum;
		}

		/**
		 * @return the accomAttribute
		 */
		public String getAccomAttribute() {
			return accomAttribute;
		}

		/**
		 * @return the seatDirection
		 */
		public ITSOCodeResolver.SeatPositionCode getSeatDirection() {
			return seatDirection;
		}

		/**
		 * @return the berthPosition
		 */
		public ITSOCodeResolver.BerthPosition getBerthPosition() {
			return berthPosition;
		}

		/**
		 * @return the reservationType
		 */
		public byte getReservationType() {
			return reservationType;
		}

		/**
		 * @return the cabinShared
		 */
		public boolean isCabinShared() {
			return cabinShared;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "Reservation [dtsLegDeparture=" + CalendarUtils.getRTDSFormattedDateWithTime(this.dtsLegDeparture) + ", legServiceID="
					+ this.legServiceID + ", legOrigin=" + this.legOrigin + ", legDestination="
							+ this.legDestination + ", coach=" + this.coach + ", seatNum=" + this.seatNum
							+ ", accomAttribute=" + this.accomAttribute + ", seatDirection=" + this.seatDirection
							+ ", berthPosition=" + this.berthPosition + ", reservationType=" + this.reservationType
							+ ", cabinShared=" + this.cabinShared + "]";
		}

	}
}
