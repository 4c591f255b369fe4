package com.ixmeto.rtd.enabler.callback;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.card.CardInformation;

/**
 * Receives the results of ITSOFramework.detectCard. Called on the thread that delivered the tag.
 */
public interface IDetectCardCallback {
    /**
     * A tag has come into the field; reading it follows.
     */
    void onCardDetected();

    /**
     * The card has been read; its shell and directory are in cardInfo.
     */
    void onCardDetected(CardInformation cardInfo);

    /**
     * A tag came into the field but could not be read as a card.
     */
    void onCardDetectionError(Outcome.Code code);

    /**
     * The card read last has left the field.
     */
    void onCardRemoved(CardInformation cardInfo);
}
