package com.ixmeto.rtd.enabler.types.response;

import org.simpleframework.xml.Root;

/**
 * State of an Add, Deduct or ActivateStoredUse request in a status reply; the fields are BaseResponse's.
 */
@Root(name = "StoredUseResponse")
public class StoredUseResponse extends BaseResponse {
  private static final long serialVersionUID = 1L;
}
