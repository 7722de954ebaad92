package app.dice.protocol;

import us.nortera.android.sdk.Die;

/**
 * Parses a whole received frame into the packet of its type.
 *
 * @param <T> The packet type that this parser makes.
 */
public interface TypedPacketParser<T extends Packet> {

    T parse(Die die, byte[] data);
}
