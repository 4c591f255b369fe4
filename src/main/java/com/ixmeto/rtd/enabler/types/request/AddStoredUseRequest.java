/*
 * Builds the AddStoredUse XML request, whose StoredUseProduct child holds the product name, extra
 * parameters, a StoredUses count and an Identifier. The five-argument constructor fills every
 * field through the chaining setters. The no-argument one leaves the nested values unset for the
 * caller to supply before validate, which reports the first one missing.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "AddStoredUse")
public class AddStoredUseRequest extends ModifyRequest {
  private static final long serialVersionUID = 1L;

  @Element(name = "StoredUseProduct")
  private StoredUseProduct storedUseProduct =
      new StoredUseProduct();

  @Override
  public ModifyRequest addParam(String key, Object value) {
    return this.addProductParam(key, value);
  }

  public AddStoredUseRequest() {
    super();
  }

  public AddStoredUseRequest(String cardId, CardType cardType, String identifierId,
      String productName, int nbrOfUses) {
    this.setCardId(cardId);
    this.setCardType(cardType);
    this.setIdentifierId(identifierId);
    this.setProductName(productName);
    this.setUses(nbrOfUses);
  }

  public AddStoredUseRequest setCardId(String cardId) {
    this.cardId = cardId;
    return this;
  }

  public AddStoredUseRequest setCardType(CardType cardType) {
    this.cardType = cardType;
    return this;
  }

  public AddStoredUseRequest setProductName(String productName) {
    this.storedUseProduct.setProductName(productName);
    return this;
  }

  /**
   * The int is boxed, so any count, including 0 or a negative number, counts as set; only null,
   * the initial value, fails validation.
   */
  public AddStoredUseRequest setUses(int uses) {
    this.storedUseProduct.storedUses = uses;
    return this;
  }

  /**
   * Converts value with toString, so a null value throws NullPointerException.
   */
  public AddStoredUseRequest addProductParam(String key, Object value) {
    this.storedUseProduct.addParam(key, value.toString());
    return this;
  }

  public AddStoredUseRequest setIdentifierId(String id) {
    this.storedUseProduct.identifier = id;
    return this;
  }

  /**
   * Checks stop at the first failure: inherited checks, then product name, stored uses and
   * identifier in that order; null means valid.
   */
  @Override
  public Outcome validate() {
    Outcome outcome = super.validate();
    if (outcome != null) {
      return outcome;
    }
    if (storedUseProduct.getProductName() == null) {
      return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
          "Product name null");
    }
    if (storedUseProduct.storedUses == null) {
      return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
          "Number of stored uses null");
    }
    if (storedUseProduct.identifier == null) {
      return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
          "Product Identifier null");
    }
    return null;
  }

  static final class StoredUseProduct extends Product {
    private static final long serialVersionUID = 1L;

    /**
     * Integer rather than int so that null can mark a count that was never set.
     */
    @Element(name = "StoredUses")
    private Integer storedUses = null;

    @Element(name = "Identifier")
    private String identifier = null;

    private StoredUseProduct() {}
  }
}
