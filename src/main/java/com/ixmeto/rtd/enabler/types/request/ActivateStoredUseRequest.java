/*
 * Builds the ActivateStoredUse XML request. Card id and card type are kept on the inherited
 * request fields, while the product name and identifier go into a nested StoredUseActivation
 * element. Setters return this for chaining, and validate runs the inherited checks before
 * requiring both nested values.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="ActivateStoredUse")
public class ActivateStoredUseRequest extends ModifyRequest {
  private static final long serialVersionUID = 1L;
  @Element(name="StoredUseActivation")
  private StoredUseActivation storedUseActivation = new StoredUseActivation();

  public ActivateStoredUseRequest(String cardId, CardType cardType,
      String identifierId, String productName) {
    this.setCardId(cardId);
    this.setCardType(cardType);
    this.setIdentifierId(identifierId);
    this.setProductName(productName);
  }
  
  /**
   * Extra parameters are stored as strings on the nested element, so a null value throws
   * NullPointerException from toString.
   */
  @Override
  public ModifyRequest addParam(String key, Object value) {
    this.storedUseActivation.addParam(key, value.toString());
    return this;
  }

  public ActivateStoredUseRequest setProductName(String productName) {
    this.storedUseActivation.setProductName(productName);
    return this;
  }

  public ActivateStoredUseRequest setIdentifierId(String identifierId) {
    this.storedUseActivation.identifier = identifierId;
    return this;
  }

  public ActivateStoredUseRequest setCardId(String cardId) {
    this.cardId = cardId;
    return this;
  }

  public ActivateStoredUseRequest setCardType(CardType cardType) {
    this.cardType = cardType;
    return this;
  }

  /**
   * Returns null when the request is usable, otherwise the first failure: any non-null Outcome
   * from the inherited checks, then a missing product name, then a missing identifier.
   */
  @Override
  public Outcome validate() {
    Outcome outcome = super.validate();
    if (outcome != null) {
      return outcome;
    }
    if (storedUseActivation.getProductName() == null) {
      return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
          "Product name null");
    }
    if (storedUseActivation.identifier == null) {
      return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
          "Product Identifier null");
    }
    return null;
  }
  
  /**
   * Serialised as the StoredUseActivation child, adding an Identifier element to the product data;
   * its private constructor keeps creation inside the enclosing request.
   */
  static final class StoredUseActivation extends Product {
    private static final long serialVersionUID = 1L;
    @Element(name="Identifier")
    private String identifier = null;

    private StoredUseActivation() {}
  }
}
