package app.dice.protocol;

import us.nortera.android.sdk.Die;

/**
 * Parses the body of a storage record reply into its message.
 *
 * @param <T> The storage message that this parser makes.
 */
public interface RecordParser<T extends StorageMessage> {

    T parse(Die die, byte[] bytes);
}
