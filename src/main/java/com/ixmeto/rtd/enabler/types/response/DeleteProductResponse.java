package com.ixmeto.rtd.enabler.types.response;

import org.simpleframework.xml.Root;

/**
 * State of a DeleteProduct request in a status reply; the fields are BaseResponse's.
 */
@Root(name = "DeleteProductResponse")
public class DeleteProductResponse extends BaseResponse {
  private static final long serialVersionUID = 1L;
}
