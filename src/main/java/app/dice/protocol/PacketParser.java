package app.dice.protocol;

import us.nortera.android.sdk.Die;

/**
 * Interface for creating different kinds of parsers.
 * 
 * The parsers are used to map segments of a byte data input into
 * useful data structures.
 * 
 * @param <DataType> The type of the data object to be parsed by the class.
 */
public interface PacketParser<DataType extends Command> {
	/**
	 * Construct a new object of the DataType for the parser.
	 */
	public DataType createEmpty();
	
	/**
	 * Parse desired value or values, described by the DataType, from the
	 * input byte array.
	 * 
	 * @param die The die to which this parser is attached, 
	 * and whose response data it will parse.
	 * @param input The received byte array to be parsed
	 * by this class.
	 * @return A newly constructed DataType object of the packet.
	 */
	public DataType parse(Die die, byte[] input);
}
