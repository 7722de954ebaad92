package app.dice.protocol;

/**
 * Asks the die to reset its storage. It has no body.
 */
public class StorageResetMessage extends StorageMessage {
}
