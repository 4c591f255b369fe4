/*
 * Builds a DeductStoredUse request whose StoredUseProduct element holds a product name, an
 * identifier and the number of uses to take off. The constructor fills these fields directly, and
 * addParam puts extra parameters on the same element. validate runs the parent checks, then needs
 * a name and then an identifier, reporting the first one that is missing.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Takes stored uses off the product named by its identifier (ISAM ID and ISAM sequence number of
 * its instance ID, e.g. "07C00352-003D4D"). The counterpart of AddStoredUseRequest.
 */
@Root(name = "DeductStoredUse")
public class DeductStoredUseRequest extends ModifyRequest {
  private static final long serialVersionUID = 1L;

  /**
   * Created here so both the constructor and addParam can write to it.
   */
  @Element(name = "StoredUseProduct")
  private StoredUseProduct storedUseProduct = new StoredUseProduct();

  @Override
  public ModifyRequest addParam(String key, Object value) {
    this.storedUseProduct.addParam(key, value.toString());
    return this;
  }

  public DeductStoredUseRequest(String cardId, CardType cardType, String identifierId,
      String productName, int nbrOfUses) {
    this.cardId = cardId;
    this.cardType = cardType;
    // The nested class's private fields can be set here because the outer class encloses it.
    this.storedUseProduct.identifier = identifierId;
    this.storedUseProduct.setProductName(productName);
    // The int is boxed into the Integer field, so StoredUses is always present after construction
    // and validate never checks it.
    this.storedUseProduct.storedUses = nbrOfUses;
  }

  @Override
  public Outcome validate() {
    Outcome outcome = super.validate();
    if (outcome != null) {
      return outcome;
    }
    // The name is checked before the identifier, so when both are null the hint reads "Product
    // name null".
    if (storedUseProduct.getProductName() == null) {
      return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
          "Product name null");
    }
    if (storedUseProduct.identifier == null) {
      return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
          "Product Identifier null");
    }
    return null;
  }

  /**
   * Adds StoredUses and Identifier elements to those of Product; its private constructor lets only
   * the enclosing request create one.
   */
  static final class StoredUseProduct extends Product {
    private static final long serialVersionUID = 1L;

    @Element(name = "StoredUses")
    private Integer storedUses = null;

    @Element(name = "Identifier")
    private String identifier = null;

    private StoredUseProduct() {}
  }
}
