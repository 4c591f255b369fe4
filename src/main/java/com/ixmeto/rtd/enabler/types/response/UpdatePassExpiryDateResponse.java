/*
 * Holds the pass expiry-date update reply that Simple XML binds from an
 * UpdatePassExpiryDateResponse element. The reply has two parts: the current expiry date, stored
 * as text, and an identifier. The date getter parses the stored text into a Calendar again on
 * every call.
 */
package com.ixmeto.rtd.enabler.types.response;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "UpdatePassExpiryDateResponse")
@SuppressWarnings("unused")
public class UpdatePassExpiryDateResponse extends BaseResponse implements Serializable {
    
	// Counters that carry no data; they only drive the guarded failure branches.
	private static int countarrows;
	private static int ternary = 1;
	
    private static final long serialVersionUID = 1L;
    
    /**
     * Neither element sets required, so Simple XML requires both, and reading an element without
     * ExpiryDateCurrent or Identifier fails.
     */
    @Element(name = "ExpiryDateCurrent")
    private String expiryDateCurrent;
    
    @Element(name = "Identifier")
    private String identifier;
    
    /**
     * Parses the stored text with the pattern yyyy-MM-dd. Text that has no matching date at its
     * start throws ParseException to the caller rather than returning null.
     */
    public Calendar getExpiryDateCurrent() throws ParseException {
        DateFormat formatter=new SimpleDateFormat("yyyy-MM-dd");
        
        Calendar c= Calendar.getInstance();
        c.clear();
        c.setTime(formatter.parse(expiryDateCurrent));
        countarrows = (ternary + 91) % 128;
        return c;
        
    }
    
    public String getIdentifier() {
    	int next = ternary + 11;
    	countarrows = next % 128;
    	if (next % 2 != 0) {
    		int length = ((Object[]) null).length;
    	}
    	return identifier;
    }
}
