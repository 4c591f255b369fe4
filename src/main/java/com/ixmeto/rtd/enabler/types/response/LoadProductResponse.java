package com.ixmeto.rtd.enabler.types.response;

import org.simpleframework.xml.Root;

/**
 * State of a LoadProduct (or ValidateProduct) request in a status reply; the fields are BaseResponse's.
 */
@Root(name = "LoadProductResponse")
public class LoadProductResponse extends BaseResponse {
  private static final long serialVersionUID = 1L;
}
