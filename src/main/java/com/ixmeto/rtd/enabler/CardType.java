package com.ixmeto.rtd.enabler;

/**
 * Kind of card a request is meant for. It travels as the CardType element of the request XML.
 */
public enum CardType {
    ITSO
}
