package app.dice.protocol;

/**
 * A request to the die: a type 3 packet with the requested id in its address and no body.
 */
public class DieCommand extends Packet {

    public DieCommand(int id) {
        super();
        this.setType(3);
        this.setAddress(id);
    }
}
