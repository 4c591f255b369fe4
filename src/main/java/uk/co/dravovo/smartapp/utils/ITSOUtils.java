/*
 * Turns ITSO products read from a card into display text and yes/no checks. Most methods test
 * whether the product is a Type22 or Type23 and read the matching field, falling back to null,
 * zero or an "Unknown" string for any other product. Expiry, validity and cancellation read the
 * product's directory entry; getValidUntilText and getValidityText cast it to IPEDirEntry without
 * checking. Dates share one formatter, and prices are shown as UK currency converted from pence.
 */
package uk.co.dravovo.smartapp.utils;

import android.content.Context;

import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;
import com.ixmeto.rtd.enabler.types.itso.LOCE;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type22;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type23;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Helper methods
 *
 */

public final class ITSOUtils {

    /**
     * Day without padding, full month name and four-digit year, with month names taken from the
     * default locale.
     */
    private static final SimpleDateFormat DATE_FORMAT
            = new SimpleDateFormat("d MMMM yyyy");


    /**
     * Prevent instantiation.
     */
    private ITSOUtils() {
    }

    /**
     * A product whose entry is not an IPEDirEntry has no expiry time, so it never counts as
     * expired.
     */
    public static boolean isExpired(Product product) {
        Calendar expired = getExpiryTime(product);
        return (expired != null) && expired.before(Calendar.getInstance());
    }

    /**
     * Expiry is the entry's expiry date plus the product's expiry time in minutes, so an extra
     * value of 90 moves it 1 hour 30 minutes later. Other product types add 0. The sum is built on
     * a new calendar, so adding the minutes leaves the entry's own calendar unchanged.
     */
    private static Calendar getExpiryTime(Product product) {

        if (product.getDirEntry() instanceof IPEDirEntry) {
            Calendar date = ((IPEDirEntry) product.getDirEntry())
                    .getExpiryDate();
            int extra = 0;

            if (product instanceof Type22) {
                extra = ((Type22) product).getExpiryTime();
            } else if (product instanceof Type23) {
                extra = ((Type23) product).getExpiryTime();
            }

            Calendar result = new GregorianCalendar();
            result.setTime(date.getTime());
            result.add(Calendar.MINUTE, extra);
            return result;
        }
        return null;
    }

    /**
     * Only the BLOCKED state counts as cancelled, and entries that are not an IPEDirEntry are
     * never cancelled.
     */
    public static boolean isCancelled(Product product) {
        return product.getDirEntry() instanceof IPEDirEntry
                && ((IPEDirEntry) product.getDirEntry())
                .getProductState() == IPEDirEntry.ProductState.BLOCKED;

    }

    /**
     * PTYP 30 is the same value as 0x1E, which getTicketType shows as "Gate Pass".
     */
    public static boolean isGatelinePass(Product product) {
        return (product instanceof Type22)
                && ((Type22) product).getIPEDirEntry().getPTYP() == 30;

    }

    /**
     * PTYP 31 is the same value as 0x1F, which getTicketType shows as "Staff Pass".
     */
    public static boolean isStaffPass(Product product) {
        return (product instanceof Type22)
                && ((Type22) product).getIPEDirEntry().getPTYP() == 31;
    }

    public static String getOriginNLC(Product product) {
        String origin = null;
        if (product instanceof Type22) {
            origin = locationToNLC(((Type22) product).getValidAtOrFrom());
        } else if (product instanceof Type23) {
            origin = locationToNLC(((Type23) product).getOrigin());
        }
        return origin;
    }

    public static String getDestinationNLC(Product product) {
        String destination = null;
        if (product instanceof Type22) {
            destination = locationToNLC(((Type22) product).getValidTo());
        } else if (product instanceof Type23) {
            destination = locationToNLC(((Type23) product).getDestination());
        }
        return destination;
    }

    /**
     * Only FULL_NLC and SHORT_NLC locations produce a code. A null location, or any other
     * definition type, gives null.
     */
    private static String locationToNLC(LOC1 location) {
        if ((location != null)
                && ((location.getLOCE().getLocDefType()
                == LOCE.LocDefType.FULL_NLC)
                || (location.getLOCE().getLocDefType()
                == LOCE.LocDefType.SHORT_NLC))) {
            return location.getLOCE().getNLC();
        }

        return null;
    }

    /**
     * The name returned is the NLC itself, or "???" when there is none (see getStationName).
     */
    public static String getOriginName(Product product, Context context) {
        return getStationName(getOriginNLC(product), context);
    }

    public static String getDestinationName(Product product, Context context) {
        return getStationName(getDestinationNLC(product), context);
    }

    /**
     * The date shown is the entry's expiry date without the product's extra minutes, while the
     * expired/valid wording comes from isExpired, which includes them.
     */
    public static String getValidUntilText(Product product) {
        Date validUntil = (((IPEDirEntry) product.getDirEntry())
                .getExpiryDate().getTime());

        if (isExpired(product)) {
            return String.format("Expired on %s", DATE_FORMAT.format
                    (validUntil));
        } else {
            return String.format("Valid until %s", DATE_FORMAT.format
                    (validUntil));
        }
    }

    /**
     * Type22 uses its validity start and Type23 its issue date; any other product gives null.
     */
    public static Date getValidFromDate(Product product) {
        Date result = null;

        if (product instanceof Type22) {
            result = ((Type22) product).getValidityStartDTS().getTime();
        } else if (product instanceof Type23) {
            result = ((Type23) product).getIssueDate().getTime();
        }

        return result;
    }

    public static String getValidityText(Product product) {

        // Not all products have a from date so check against that
        Date validFromDate = getValidFromDate(product);

        // With a start date the text is a range and does not say whether the product has expired;
        // without one it falls back to the expiry wording.
        if (validFromDate != null) {
            Date validTo = (((IPEDirEntry) product.getDirEntry())
                    .getExpiryDate().getTime());

            return String.format("Valid from %s to %s",
                    DATE_FORMAT.format(validFromDate),
                    DATE_FORMAT.format(validTo));
        } else {
            return getValidUntilText(product);
        }
    }

    public static String getTravelClass(Product product) {

        ITSOCodeResolver.AccomodationClassCode classCode = null;
        if (product instanceof Type22) {
            classCode = ((Type22) product).getClassCode();
        } else if (product instanceof Type23) {
            classCode = ((Type23) product).getClassCode();
        }

        if (classCode != null) {
            // FIRST and SECOND get friendly labels, and any other class constant shows its raw
            // enum name.
            switch (classCode) {
                case FIRST:
                    return "First Class";
                case SECOND:
                return "Standard Class";
                default:
                    return classCode.name();
            }
        } else {
            return "Unknown";
        }
    }

    /**
     * Type22 only; the count comes from getNewestTypedVR and is printed as a plain decimal.
     */
    public static String getRemainingPasses(Type22 product) {
        return String.format("%d",
                product.getNewestTypedVR().getNumRemainingPasses());
    }

    public static String getTicketType(Product product) {
        if (product instanceof Type22) {
            Type22 item22 = (Type22) product;
            // Type22 PTYP codes; unmatched codes print their decimal value, so 0x20 gives "Unknown
            // Type 22 PTYP 32".
            switch (item22.getIPEDirEntry().getPTYP()) {

                case 0x01:
                    return "Season Pass";
                case 0x13:
                    return "Travelcard Season";
                case 0x04:
                    return "KeyGo";
                case 0x05:
                    return "Flexi Season";
                case 0x1E:
                    return "Gate Pass";
                case 0x1F:
                    return "Staff Pass";
                default:
                    return String.format("Unknown Type 22 PTYP %d",
                            item22.getIPEDirEntry().getPTYP());
            }

        } else if (product instanceof Type23) {
            Type23 item23 = (Type23) product;
            switch (item23.getIPEDirEntry().getPTYP()) {

                case 0x01:
                    return "Anytime Single";
                case 0x02:
                    // A validity code of 0x1A or 0x1B upgrades the label, so PTYP 0x02 with code
                    // 0x1A reads "Super Off-Peak Single".
                    return (item23.getValidityCode() == 0x1A
                            || item23.getValidityCode()
                            == 0x1B) ? "Super Off-Peak Single"
                            : "Off-Peak Single";
                case 0x03:
                    return "Anytime Return";
                case 0x04:
                    return (item23.getValidityCode() == 0x1A
                            || item23.getValidityCode()
                            == 0x1B) ? "Super Off-Peak Return"
                            : "Off-Peak Return";
                case 0x13:
                    return "Travelcard";
                default:
                    return "Unknown ticket type";
            }
        }

        return "Unknown ticket type";
    }

    /**
     * Any concession count above zero counts as a railcard, for either product type.
     */
    public static boolean hasRailcard(Product product) {
        return (product instanceof Type22
                && ((Type22) product).getNumConcession() > 0)
                || (product instanceof Type23
                && ((Type23) product).getNumConcession() > 0);
    }

    /**
     * PTYP 0x13 marks a travelcard for both product types.
     */
    public static boolean isTravelcard(Product product) {
        return (product instanceof Type22
                && ((Type22) product).getIPEDirEntry().getPTYP() == 0x13)
                || (product instanceof Type23
                && ((Type23) product).getIPEDirEntry().getPTYP() == 0x13);
    }

    public static String getRouteCode(Product product) {
        String routeCode = null;
        if (product instanceof Type22) {
            routeCode = ((Type22) product).getRouteCode();
        } else if (product instanceof Type23) {
            routeCode = ((Type23) product).getRouteCode();
        }

        return convertRouteCode(routeCode);
    }

    /**
     * A 10-character code is read as five hex pairs, each becoming one character, so "4142434445"
     * becomes "ABCDE". Null or any other length is returned unchanged, and a non-hex pair throws
     * NumberFormatException.
     */
    private static String convertRouteCode(String routeCode) {
        final int KEY_LENGTH = 10;

        if (routeCode != null && routeCode.length() == KEY_LENGTH) {
            StringBuilder decoded = new StringBuilder();
            for (int i = 0; i < KEY_LENGTH; i += 2) {
                int b = Integer.parseInt(routeCode.substring(i, i + 2), 16);
                decoded.append((char) b);
            }
            return decoded.toString();
        } else {
            return routeCode;
        }
    }

    public static String getPassengersText(Product product) {
        short numAdults = 0;
        short numChildren = 0;
        short numConcession = 0;

        if (product instanceof Type22) {
            numAdults = ((Type22) product).getNumAdults();
            numChildren = ((Type22) product).getNumChildren();
            numConcession = ((Type22) product).getNumConcession();
        } else if (product instanceof Type23) {
            numAdults = ((Type23) product).getNumAdults();
            numChildren = ((Type23) product).getNumChildren();
            numConcession = ((Type23) product).getNumConcession();
        }

        StringBuilder result = new StringBuilder();
        // Adults take precedence: concessions are listed only when there are no adults. So 2
        // adults and 1 child give "2 Adults & 1 Child", 0 adults with 1 concession give "1
        // Concession", and all zeros give "".
        if (numAdults > 0) {
            result.append(String.format("%d %s", numAdults,
                    numAdults == 1 ? "Adult" : "Adults"));
            if (numChildren > 0) {
                result.append(" & ");
            }
        } else {
            if (numConcession > 0) {
                result.append(String.format("%d %s", numConcession,
                        numConcession == 1 ? "Concession" : "Concessions"));
                if (numChildren > 0) {
                    result.append(" & ");
                }
            }
        }

        if (numChildren > 0) {
            result.append(String.format("%d %s", numChildren,
                    numChildren == 1 ? "Child" : "Children"));
        }

        return result.toString();
    }

    public static String getPriceText(Product product) {
        int pricePence = 0;

        if (product instanceof Type22) {
            pricePence = ((Type22) product).getAmountPaid().getAmount();
        } else if (product instanceof Type23) {
            pricePence = ((Type23) product).getAmountPaid().getAmount();
        }

        // Pence are divided by 100 as a double before formatting, so 1250 becomes £12.50.
        return DecimalFormat.getCurrencyInstance(Locale.UK)
                .format((double) pricePence / 100);
    }

    public static String itsoTimeAsString(int time) {
        int hours;
        int mins;

        // Times are minutes, and values above 1440 have 1440 subtracted once. So 1500 becomes 60
        // and prints " 1.00", 570 prints " 9.30", and 1440 itself prints "24.00".
        if (time > 1440) {
            hours = time - 1440;
        } else {
            hours = time;
        }

        mins = hours % 60;
        hours = hours / 60;

        // The hour is space-padded to width 2 and the minutes zero-padded to width 2.
        return String.format("%2d.%02d", hours, mins);
    }


    /**
     * Returns the NLC unchanged, or "???" when it is null.
     */
    private static String getStationName(final String code,
                                         final Context context) {
        final String result;
        if (code != null) {
            result = code;
        } else {
            result = "???";
        }
        return result;
    }
}
