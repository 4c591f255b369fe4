/*
 * Turns the TLV records of a parameter EF into authentication, VERIFY, storage, directory-size,
 * anti-tear and ITSO DF selection settings, and keeps the raw bytes alongside. Either constructor
 * makes one pass over the records and writes each recognised tag into its field. Fields whose tag
 * is absent keep their initial values. The DF accessors return the FID or the path according to
 * which DF tag was read last, and toString renders every field plus whichever DF arrays and raw
 * bytes are present.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.tlv.TlvParser;
import com.ixmeto.rtd.enabler.common.tlv.TlvNode;

import java.io.Serializable;
import java.util.List;

public class ParameterEF implements Serializable {
    private static final long serialVersionUID = 1l;

    /**
     * Named values for the mutual authentication algorithm byte; the constructor stores whatever
     * byte it reads and never compares it against these.
     */
    public static final byte SM_MAC_TDES_16K_8C = 3;
    public static final byte TDES_16K_8C = 2;
    public static final byte DES_8K_8C = 1;

    // TLV tags of the parameter EF
    public static final byte ITSO_DF_FILE_ID = (byte) 0xC6;
    public static final byte ITSO_DF_PATH = (byte) 0xC7;

    private short authAlgType = 0;
    private short authP1 = 0;
    private short extAuthP2 = 0;
    private short intAuthP2 = 0;
    private short verifyP1 = 0;
    private short verifyP2 = 0;

    public static final byte MUTUAL_AUTHENTICATION_ALGORITHM_SUPPORT = (byte) 0xC1;
    public static final byte VERIFY_COMMAND_PARAMETER = (byte) 0xC2;
    public static final byte DIRECTORY_SIZE = (byte) 0xC4;
    public static final byte STORAGE_EF_SHORT_FILE_ID = (byte) 0xC3;

    /**
     * Defaults kept when the records hold no STORAGE_EF_SHORT_FILE_ID or DIRECTORY_SIZE tag.
     */
    private short storageEFShortFid = 1;
    private short dirSize = 96;
    public static final byte ANTI_TEAR_MECHANISM = (byte) 0xC5;
    public static final byte SOFTWARE_ANTI_TEAR_REQ = 0x01;

    private short antiTearMech = 0;

    // tag of the DF entry that was read: ITSO_DF_FILE_ID or ITSO_DF_PATH
    private byte selectMethod = 0;
    /**
     * Each stays null unless its matching DF tag is read; both can be set when the records hold
     * both tags, and selectMethod then names whichever came later.
     */
    private byte[] itsoDfFid = null;
    private byte[] itsoDfPath = null;

    /**
     * The caller's array reference is stored as it is; only getFullParamEF hands out a copy.
     */
    private byte[] fullParamEf;

    /**
     * Tags the switch does not match are skipped, and a repeated tag overwrites the value from its
     * earlier occurrence.
     */
    public ParameterEF(byte[] rcvBytes, List<TlvNode> tlvRecords) {
        for (TlvNode r : tlvRecords) {
            switch (r.getTag()) {
                case MUTUAL_AUTHENTICATION_ALGORITHM_SUPPORT:
                    // length check: should be 4 bytes !!
                    r.assertLength((short) 4);
                    // Each data byte is widened to short with sign extension, so a stored byte
                    // 0x81 reads back as -127, not 129.
                    authAlgType = r.getData()[0];
                    authP1 = r.getData()[1];
                    extAuthP2 = r.getData()[2];
                    intAuthP2 = r.getData()[3];
                    break;

                case VERIFY_COMMAND_PARAMETER:
                    // length check: should be 2 bytes !!
                    r.assertLength((short) 2);
                    // The same sign extension applies here, so values of 0x80 and above come back
                    // negative.
                    verifyP1 = r.getData()[0];
                    verifyP2 = r.getData()[1];
                    break;

                case STORAGE_EF_SHORT_FILE_ID:
                    storageEFShortFid = r.asByte();
                    break;

                case DIRECTORY_SIZE:
                    dirSize = r.asByte();
                    break;

                case ANTI_TEAR_MECHANISM:
                    antiTearMech = r.asByte();
                    break;

                case ITSO_DF_FILE_ID:
                    selectMethod = r.getTag();
                    itsoDfFid = r.getData();
                    break;

                case ITSO_DF_PATH:
                    selectMethod = r.getTag();
                    itsoDfPath = r.getData();
                    break;

            }

        }
        this.fullParamEf = rcvBytes;

    }

    /**
     * The whole array, including any bytes before offset, becomes fullParamEf, while only the
     * records parsed from offset onward fill the fields.
     */
    public ParameterEF(byte[] bytes, int offset) {
        this(bytes, new TlvParser().parse(bytes, offset));
    }


    public byte[] getFullParamEF() {
        return fullParamEf.clone();
    }

    public short getAuthAlgType() {
        return authAlgType;
    }

    public short getAuthP1() {
        return authP1;
    }

    public short getExtAuthP2() {
        return extAuthP2;
    }

    public short getIntAuthP2() {
        return intAuthP2;
    }

    public short getVerifyP1() {
        return verifyP1;
    }

    public short getVerifyP2() {
        return verifyP2;
    }

    public short getStorageEFShortFID() {
        return storageEFShortFid;
    }

    public short getDirSize() {
        return dirSize;
    }

    public short getAntiTearMech() {
        return antiTearMech;
    }

    public short getSelectMethod() {
        return ByteUtils.b2s(selectMethod);
    }

    public byte[] getITSODFFID() {
        // Requires an ITSO_DF_FILE_ID record to have been read; while itsoDfFid is still null, the
        // clone call throws NullPointerException.
        return itsoDfFid.clone();
    }

    public byte[] getITSODFPath() {
        return itsoDfPath == null ? null : itsoDfPath.clone();
    }

    /**
     * Any select method other than by FID, including no DF tag at all, takes the path branch,
     * which gives null when no path was read.
     */
    public byte[] getITSODF() {
        if (isSelectByFID()) {
            return getITSODFFID();
        }
        return getITSODFPath();
    }

    /**
     * Returns "0x" followed by two lowercase hex digits per byte of the DF that the select method
     * points to, so {0x3F, 0x00} gives "0x3f00" and an empty array gives "0x". Returns null when
     * that array was never read.
     */
    public String getITSODFString() {
        StringBuilder sb = new StringBuilder();
        sb.append("0x");
        // Uses the same branch rule as getITSODF: anything other than select-by-FID, including no
        // DF tag at all, uses the path.
        if (!isSelectByFID()) {
            if (itsoDfPath == null) {
                return null;
            }
            for (byte b : itsoDfPath) {
                sb.append(String.format("%02x", b));
            }
        } else {
            if (itsoDfFid == null) {
                return null;
            }
            for (byte b : itsoDfFid) {
                sb.append(String.format("%02x", b));
            }
        }
        return sb.toString().trim();
    }

    public boolean isSelectByFID() {
        // Both sides are bytes, so the signed 0xC6 constant matches the stored tag directly
        // without any masking.
        return ITSO_DF_FILE_ID == selectMethod;
    }

    public boolean isSelectByPath() {
        return ITSO_DF_PATH == selectMethod;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ParameterEF [authAlg=");
        sb.append(authAlgType);
        sb.append(", authP1=");
        sb.append(authP1);
        sb.append(", extAuthP2=");
        sb.append(extAuthP2);
        sb.append(", intAuthP2=");
        sb.append(intAuthP2);
        sb.append(", verifyP1=");
        sb.append(verifyP1);
        sb.append(", verifyP2=");
        sb.append(verifyP2);
        sb.append(", storageEFShortFID=");
        sb.append(storageEFShortFid);
        sb.append(", dirSize=");
        sb.append(dirSize);
        sb.append(", antiTearMech=");
        sb.append(antiTearMech);
        sb.append(", selectMethod=");
        if (isSelectByFID()) {
            sb.append("by FID, ");
        } else if (isSelectByPath())
            sb.append("by Path, ");
        else {
            sb.append("Unknown, ");
        }
        // Each DF array is printed whenever it is present, regardless of which one selectMethod
        // names.
        if (itsoDfFid != null) {
            sb.append("itsoDFFID=0x");
            sb.append(ByteUtils.byteArrayToString(itsoDfFid));
            sb.append(", ");
        }
        if (itsoDfPath != null) {
            sb.append("itsoDFPath=0x");
            sb.append(ByteUtils.byteArrayToString(itsoDfPath));
            sb.append(", ");
        }

        if (fullParamEf != null) {
            sb.append("fullParamEF=0x");
            sb.append(ByteUtils.byteArrayToString(fullParamEf));
        }
        sb.append("]");
        return sb.toString();
    }
}
