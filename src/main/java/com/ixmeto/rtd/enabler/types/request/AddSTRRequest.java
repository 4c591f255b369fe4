/*
 * Builds the AddSTRValue XML request, carrying the product name and parameters in an STR child
 * element. The numeric value is stored only as a string parameter named Value, so a separate flag
 * records whether setValue ran, and validate rejects the request until it has.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "AddSTRValue")
public class AddSTRRequest extends ModifyRequest {
  private static final long serialVersionUID = 1L;

  @Element(name="STR")
  private Product productDetails = new Product();
  /**
   * Set only by setValue; adding a Value entry through addParam or addProductParam leaves it
   * false.
   */
  private boolean valueSet = false;

  @Override
  public ModifyRequest addParam(String key, Object value) {
    return this.addProductParam(key, value);
  }

  public AddSTRRequest() {
    super();
  }

  /**
   * For example, value 5 adds the parameter Value with text "5" and marks the value as set.
   */
  public AddSTRRequest(String cardId, CardType cardType, String productName, int value) {
    this.cardId = cardId;
    this.cardType = cardType;
    this.productDetails.setProductName(productName);
    this.setValue(value);
  }

  public AddSTRRequest setCardId(String cardId) {
    this.cardId = cardId;
    return this;
  }

  public AddSTRRequest setCardType(CardType cardType) {
    this.cardType = cardType;
    return this;
  }

  public AddSTRRequest setProductName(String productName) {
    this.productDetails.setProductName(productName);
    return this;
  }

  public AddSTRRequest setValue(int value) {
    this.valueSet = true;
    return this.addProductParam("Value", value);
  }

  public AddSTRRequest addProductParam(String key, Object value) {
    this.productDetails.addParam(key, value.toString());
    return this;
  }

  /**
   * Inherited checks run first, then the product name, then the value flag; null means valid.
   */
  @Override
  public Outcome validate() {
    Outcome outcome = super.validate();
    if (outcome != null) {
      return outcome;
    }
    if (productDetails.getProductName() == null) {
      return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
          "Product name null");
    }
    if (!this.valueSet) {
      return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
          "Value null");
    }
    return null;
  }
}
