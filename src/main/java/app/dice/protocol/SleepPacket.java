package app.dice.protocol;

import us.nortera.android.sdk.Die;

/**
 * Tells the die to stop all activity. It has no body.
 */
public class SleepPacket extends Command {

    public static final PacketParser<SleepPacket> FACTORY = new PacketParser<SleepPacket>() {
        @Override
        public SleepPacket parse(Die die, byte[] data) {
            SleepPacket packet = new SleepPacket();
            packet.parse(die, data);
            return packet;
        }

        @Override
        public SleepPacket createEmpty() {
            return new SleepPacket();
        }
    };
}
