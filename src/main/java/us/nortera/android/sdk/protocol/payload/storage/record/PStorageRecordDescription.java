/*
 * Holds the fixed description of one storage record: its handle, value type, display strings, int
 * limits and a typed default value. The flags bitmask, tested by the is and has methods, reports
 * read and write access and whether a default, lower limit or upper limit is flagged.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import us.nortera.android.sdk.protocol.constants.Constants;

public class PStorageRecordDescription<DataType extends Value> {
	/**
	 * Each flag is its own bit: flags 13 (1 | 4 | 8) read as readable, with a default and a lower
	 * limit, but not writable and with no upper limit.
	 */
	public class Flags {
		public static final int PS_FLAGS_RD = 1;
		public static final int PS_FLAGS_WR = 2;
		public static final int PS_FLAGS_DEF = 4;
		public static final int PS_FLAGS_LLIMIT = 8;
		public static final int PS_FLAGS_ULIMIT = 16;
	}

	private Constants.PStorageType type;
	private int handle;
	private int flags;
	private String name;
	private String description;
	private String unit;
	/**
	 * Stored as given whatever the flags say; hasMinValue and hasMaxValue only report the LLIMIT
	 * and ULIMIT bits.
	 */
	private int minValue;
	private int maxValue;
	/**
	 * Typed by DataType, so a record of IntegerValue, Vector3Value or String32Value keeps its
	 * default in that form, while min and max stay int for every type.
	 */
	private DataType defaultValue;

	public PStorageRecordDescription(int recordId, Constants.PStorageType ptype, int pflags, String displayName,
								  String desc, String mes_unit, int minVal, int maxVal, DataType defVal) {
		handle = recordId;
		type = ptype;
		flags = pflags;
		name = displayName;
		description = desc;
		unit = mes_unit;
		minValue = minVal;
		maxValue = maxVal;
		defaultValue = defVal;
	}

	public int getHandle() {
		return handle;
	}

	public Constants.PStorageType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getUnit() {
		return unit;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public DataType getDefaultValue() {
		return defaultValue;
	}

	public int getFlags() {
		return flags;
	}

	public boolean isWritable() {
		return (flags & PStorageRecordDescription.Flags.PS_FLAGS_WR) != 0;
	}

	public boolean hasMaxValue() {
		return (flags & PStorageRecordDescription.Flags.PS_FLAGS_ULIMIT) != 0;
	}

	public boolean hasMinValue() {
		return (flags & PStorageRecordDescription.Flags.PS_FLAGS_LLIMIT) != 0;
	}

	public boolean isReadable() {
		return (flags & PStorageRecordDescription.Flags.PS_FLAGS_RD) != 0;
	}

	public boolean hasDefaultValue() {
		return (flags & PStorageRecordDescription.Flags.PS_FLAGS_DEF) != 0;
	}

}
