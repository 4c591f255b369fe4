/*
 * Builds the LoadProduct XML request with a single Product child, qualified by its own namespace,
 * that carries the product name and any extra parameters. Card id and card type live on the
 * inherited request fields, and every setter returns this so calls can be chained.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "LoadProduct")
public class LoadProductRequest extends ModifyRequest {
  private static final long serialVersionUID = 1L;

  @Element(name = "Product")
  @Namespace(reference = "http://www.ixmeto.com/2011/11/ipebuilder/product")
  private Product productDetails = new Product();

  @Override
  public ModifyRequest addParam(String key, Object value) {
    return this.addProductParam(key, value);
  }

  public LoadProductRequest() {
    super();
  }

  /**
   * The no-argument constructor leaves these unset; the setters can then fill them in any order
   * before validate.
   */
  public LoadProductRequest(String cardId, CardType cardType, String productName) {
    this.cardId = cardId;
    this.cardType = cardType;
    this.productDetails.setProductName(productName);
  }

  public LoadProductRequest setCardId(String cardId) {
    this.cardId = cardId;
    return this;
  }

  public LoadProductRequest setCardType(CardType cardType) {
    this.cardType = cardType;
    return this;
  }

  public LoadProductRequest setProductName(String productName) {
    this.productDetails.setProductName(productName);
    return this;
  }

  /**
   * Values are stored as their toString text, so 7 becomes "7" and a null value throws
   * NullPointerException.
   */
  public LoadProductRequest addProductParam(String key, Object value) {
    this.productDetails.addParam(key, value.toString());
    return this;
  }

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
    return null;
  }

}
