package upm.ts24011;

/**
 * Stand-in replacement for the maker's TS 24.011 library: the direction of an RP message, which
 * the lowest bit of its message type indicator carries (3GPP TS 24.011 8.2.2).
 */
public enum RPMessageDirection {
    /** Mobile station to network (MTI bit 0 = 0). */
    MStoN,
    /** Network to mobile station (MTI bit 0 = 1). */
    NtoMS
}
