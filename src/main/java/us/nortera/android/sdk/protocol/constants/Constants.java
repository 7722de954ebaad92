/*
 * Maps the die protocol's numeric codes to Java constants. Each enum keeps its wire code, returned
 * by index(), and every enum but Status has a static lookup that turns a code back into a
 * constant, yielding null for any code it does not list. The nested classes hold int bit values
 * meant to be combined with OR.
 */
package us.nortera.android.sdk.protocol.constants;

public class Constants {

	public static enum Status {
		STATUS_OK(0),
		STATUS_UNKNOWN_CMD(1),
		STATUS_UNKNOWN_UUID(2),
		STATUS_PERMISSION_DENIED(3),
		STATUS_UNSUPPORTED_FEATURE(4),
		STATUS_WRONG_PAYLOAD(5);

		private final int code;
		Status(int id) {
			code = id;
		}
		public int index() {
			return code;
		}
	}

	public static enum DataSource {
		DATA_SOURCE_ROLL(1),
		DATA_SOURCE_MAGNETOMETER(2),
		DATA_SOURCE_ACCELEROMETER(3),
		DATA_SOURCE_TEMPERATURE(4),
		DATA_SOURCE_TOUCH(5),
		DATA_SOURCE_CAPACITIVE(6),
		DATA_SOURCE_RSSI(7),
		/**
		 * Codes skip 8 and 12, so index() differs from ordinal() from here on:
		 * DATA_SOURCE_ORIENTATION has code 9 but ordinal 7.
		 */
		DATA_SOURCE_ORIENTATION(9),
		DATA_SOURCE_LED_STATE(10),
		DATA_SOURCE_POWER_MODE(11),
		DATA_SOURCE_BATTERY_LEVEL(13),
		DATA_SOURCE_STATISTICS(14),
		DATA_SOURCE_FACE(15),
		DATA_SOURCE_TAP(16);

		private final int code;
		DataSource(int id) {
			code = id;
		}
		public int index() {
			return code;
		}
		/**
		 * Scans values() in declaration order and returns the first match; unlisted codes such as
		 * 8 or 12 yield null, so callers must check before use.
		 */
		public static DataSource getType(int src) {
			for (int i = 0; i < DataSource.values().length; i++) {
				if (src == DataSource.values()[i].code) {
					return DataSource.values()[i];
				}
			}
			return null;
		}
	}

	/**
	 * Inner classes used only to hold compile-time constants, so the values are reached as
	 * Constants.RollFlag.ROLL_FLAG_TILT without an instance; 1 | 4 = 5 marks both tilt and touch.
	 */
	public class RollFlag {
		public static final int ROLL_FLAG_TILT = 1;
		public static final int ROLL_FLAG_TOO_SHORT = 2;
		public static final int ROLL_FLAG_TOUCH = 4;

	}
	/**
	 * Each LED is one bit, so faces combine with OR: LED_1 | LED_3 is 5.
	 */
	public class LedFace {
		public static final int LED_1 = 1;
		public static final int LED_2 = 2;
		public static final int LED_3 = 4;
		public static final int LED_4 = 8;
		public static final int LED_5 = 16;
		public static final int LED_6 = 32;

		/**
		 * -1 has every bit set, so masking it with any LED bit gives a nonzero result.
		 */
		public static final int LED_ALL = -1;
	}

	public class MagnetometerReadoutType {
		public static final int MAGNETOMETER_READOUT_RAW = 1;
		public static final int MAGNETOMETER_READOUT_LOW_PASS = 2;
	}

	/**
	 * The values are distinct bits (1, 2, 4), so an OR such as RAW | HIGH_PASS = 5 still
	 * identifies each one.
	 */
	public class AccelerometerReadoutType {
		public static final int ACCELEROMETER_READOUT_RAW = 1;
		public static final int ACCELEROMETER_READOUT_LOW_PASS = 2;
		public static final int ACCELEROMETER_READOUT_HIGH_PASS = 4;
	}

	public static enum PowerMode {
		POWER_MODE_NORMAL(0),
		POWER_MODE_SHUTDOWN(1),
		POWER_MODE_SLEEP(2);

		private final int code;
		PowerMode(int id) {
			code = id;
		}
		public int index() {
			return code;
		}
		public static PowerMode getType(int src) {
			switch (src) {
				case 0:
					return POWER_MODE_NORMAL;
				case 1:
					return POWER_MODE_SHUTDOWN;
				case 2:
					return POWER_MODE_SLEEP;
			}
			return null;
		}
	}

	public enum DieMode {
		DIE_MODE_NORMAL(0),
		DIE_MODE_NO_ROLL_ANIMATIONS(1);

		private final int code;
		DieMode(int id) {
			code = id;
		}
		public int index() {
			return code;
		}
		public static DieMode getMode(int src) {
			switch (src) {
				case 0:
					return DIE_MODE_NORMAL;
				case 1:
					return DIE_MODE_NO_ROLL_ANIMATIONS;
			}
			return null;
		}
	}

	/**
	 * Codes are not contiguous: 1 to 3 map to no constant, and getType returns null for them.
	 */
	public static enum LedAnimationType {
		ANIMATION_CLEAR(0),
		ANIMATION_ROLL_OK(4),
		ANIMATION_ROLL_FAILED(5);

		private final int code;
		LedAnimationType(int id) {
			code = id;
		}
		public int index() {
			return code;
		}
		public static LedAnimationType getType(int src) {
			switch (src) {
				case 0:
					return ANIMATION_CLEAR;
				case 4:
					return ANIMATION_ROLL_OK;
				case 5:
					return ANIMATION_ROLL_FAILED;
			}
			return null;
		}
	}

	public static enum PStorageType {
		PSTORAGE_TYPE_INT(1),
		PSTORAGE_TYPE_VEC3D(2),
		PSTORAGE_TYPE_STR32(3);

		private final int code;
		PStorageType(int id) {
			code = id;
		}
		public int index() {
			return code;
		}
		public static PStorageType getType(int src) {
			switch (src) {
				case 1:
					return PSTORAGE_TYPE_INT;
				case 2:
					return PSTORAGE_TYPE_VEC3D;
				case 3:
					return PSTORAGE_TYPE_STR32;
			}
			return null;
		}
	}

	public static enum BatteryState {
		BATTERY_STATE_DISCHARGING(0),
		BATTERY_STATE_CHARGING(1);

		private final int code;
		BatteryState(int id) {
			code = id;
		}
		public int index() {
			return code;
		}
		public static BatteryState getType(int src) {
			switch (src) {
				case 0:
					return BATTERY_STATE_DISCHARGING;
				case 1:
					return BATTERY_STATE_CHARGING;
			}
			return null;
		}
	}

}
