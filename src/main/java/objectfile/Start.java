/*
 * Pairs the start address with the location of its START record, so a second START can be reported
 * citing the first.
 */
package objectfile;

/** The address where the program starts. */
public class Start {
    private Location loc;
    private Address addr;

    public Start(Location loc, Address addr) {
        this.loc = loc;
        this.addr = addr;
    }

    public Location getLocation() {
        return loc;
    }

    public Address getAddr() {
        return addr;
    }
}
