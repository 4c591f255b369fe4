package com.ixmeto.rtd.enabler.types.response;

import org.simpleframework.xml.Root;

/**
 * State of an Add or DeductSTRValue request in a status reply; the fields are BaseResponse's.
 */
@Root(name = "STRResponse")
public class STRResponse extends BaseResponse {
  private static final long serialVersionUID = 1L;
}
