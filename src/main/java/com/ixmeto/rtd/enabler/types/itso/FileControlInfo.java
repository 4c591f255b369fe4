package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.tlv.TlvNode;
import com.ixmeto.rtd.enabler.common.tlv.TlvParser;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the ITSO Shell and the Parameter EF read from a File Control Information (FCI) TLV structure.
 */
public class FileControlInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private ITSOShell itsoShell;
	private ParameterEF parameterEF;

	/**
	 * Constructs an instance of FileControlInfo from already parsed TLV blocks.
	 * @param controlBlocks
	 */
	public FileControlInfo(List<TlvNode> controlBlocks) {
		// Only top-level FCI blocks with tag 0x6F are used, and other tags are skipped. Both
		// fields stay null when the matching block is absent.
		for (TlvNode block : controlBlocks) {
			switch (block.getTag()) {
				// FCI
				case 0x6F :
					parseControlBlocks(block.asBlocks());
					break;
			}
		}
	}

	/**
	 * Constructs an instance of FileControlInfo by parsing the TLV structure of the given byteArray starting at the
	 * given offset.
	 * @param byteArray
	 * @param offset
	 */
	public FileControlInfo(byte[] byteArray, int offset) {
		// Delegates to the list constructor, so the same tag rules apply.
		this(new TlvParser().parse(byteArray, offset));
	}

	/**
	 * Internal Method for parsing the internal TLV Structure
	 * @param controlBlocks
	 */
	private void parseControlBlocks(List<TlvNode> controlBlocks) {

		for (TlvNode typeControlBlock : controlBlocks) {

			// Only A5 blocks are searched. A repeated C0 or E0 tag replaces the earlier object, so
			// the last one wins.
			if (typeControlBlock.getTag() == (byte) 0xA5)
				for (TlvNode controlBlock : typeControlBlock.asBlocks()) {

					switch (controlBlock.getTag()) {
						// shell
						case (byte) 0xC0 :
							itsoShell = new ITSOShell(controlBlock.getData(), 0);
							break;

						// parameter EF
						case (byte) 0xE0 :
							// The Parameter EF gets both the raw value and its nested TLV blocks.
							parameterEF = new ParameterEF(controlBlock.getData(), controlBlock.asBlocks());
							break;
					}
				}
		}
	}

	/**
	 * Returns the ITSO Shell Object, or null if none was present.
	 */
	public ITSOShell getITSOShell() {
		return itsoShell;
	}

	/**
	 * Returns the Parameter EF Object, or null if none was present.
	 */
	public ParameterEF getParameterEF() {
		return parameterEF;
	}

	public String toString() {
		StringBuilder s = new StringBuilder();

		s.append("FileControlInfo [");

		if (itsoShell != null) {
			s.append("shell=");
			s.append(itsoShell);
			s.append(", ");
		}

		if (parameterEF != null) {
			s.append("paramEF=");
			s.append(parameterEF);
		}
		s.append("]");
		return s.toString();
	}

}
