/*
 * Builds the Cancel XML request, writing each request id as a RequestId element directly under the
 * root.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.types.Outcome;

import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Cancel")
public class CancelRequest implements Request {
  private static final long serialVersionUID = 1L;

  @ElementList(inline = true, entry = "RequestId")
  List<String> requestIds = null;

  public CancelRequest(String... requestIds) {
    this.requestIds = Arrays.asList(requestIds);
  }

  /**
   * An empty id list passes; a null entry, as in new CancelRequest("a", null), is rejected.
   */
  @Override
  public Outcome validate() {
    if ((requestIds == null) || requestIds.contains(null)) {
      return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
          "Request ID null");
    }
    return null;
  }

}
