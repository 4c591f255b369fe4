// Stands in for the NFC service behind Android's IsoDep (no NFC device can be had here): it takes the
// place of Robolectric's own IsoDep shadow, which answers with canned bytes, so that IsoDep's real
// code runs and its APDUs reach the stand-in card through ShadowTagTechnology.
package standin.card;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

/**
 * IsoDep on a stand-in card: everything is done by {@link ShadowTagTechnology}.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowTagTechnology {
}
