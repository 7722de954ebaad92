package app.dice.protocol;

import us.nortera.android.sdk.Die;

/**
 * A reply of a record type that the SDK doesn't know: it reads nothing and does nothing.
 */
public class DefaultRecordMessage extends StorageMessage {

    public static final RecordParser<DefaultRecordMessage> INSTANCE = new RecordParser<DefaultRecordMessage>() {
        @Override
        public DefaultRecordMessage parse(Die die, byte[] bytes) {
            return new DefaultRecordMessage();
        }
    };
}
