/*
 * Builds a DeductSTRValue request: the card id and type, plus an STR element carrying the product
 * name and the amount as a "Value" parameter. addParam adds more parameters to that same element,
 * and validate runs the parent checks before requiring a product name.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Takes value off a stored travel rights product. The counterpart of AddSTRRequest; the value
 * travels as the "Value" parameter.
 */
@Root(name = "DeductSTRValue")
public class DeductSTRRequest extends ModifyRequest {
  private static final long serialVersionUID = 1L;

  /**
   * Created here so the constructor and addParam can write to it straight away; it is written out
   * as the STR element.
   */
  @Element(name = "STR")
  private Product productDetails = new Product();

  @Override
  public ModifyRequest addParam(String key, Object value) {
    // The value is stored as its toString() text, so a null value throws NullPointerException;
    // returning this lets calls be chained.
    this.productDetails.addParam(key, value.toString());
    return this;
  }

  public DeductSTRRequest(String cardId, CardType cardType, String productName, int value) {
    this.cardId = cardId;
    this.cardType = cardType;
    this.productDetails.setProductName(productName);
    // The amount is stored as decimal text, so 250 becomes "250".
    this.productDetails.addParam("Value", Integer.toString(value));
  }

  @Override
  public Outcome validate() {
    // Any failure from the parent checks is returned first; null means those checks passed.
    Outcome outcome = super.validate();
    if (outcome != null) {
      return outcome;
    }
    // Only a null name is rejected, so an empty name passes.
    if (productDetails.getProductName() == null) {
      return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
          "Product name null");
    }
    return null;
  }
}
