package upm.entitlement;

/**
 * Stand-in replacement for the entitlement library: the entitlement protocols it speaks. Only a
 * GSMA TS.43-like exchange with EAP-AKA relayed in JSON ("ts43").
 */
public enum EntitlementProtocolType {
    TS43("ts43");

    private final String value;

    EntitlementProtocolType(String value) {
        this.value = value;
    }

    /** The type whose value is the given one (case ignored), or null. */
    public static EntitlementProtocolType getByValue(String value) {
        if (value == null)
            return null;
        for (EntitlementProtocolType type : values()) {
            if (type.value.equalsIgnoreCase(value.trim()))
                return type;
        }
        return null;
    }
}
