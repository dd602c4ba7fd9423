package upm.entitlement;

/**
 * Stand-in replacement for the entitlement library: one operator's entitlement settings.
 */
public interface IEntitlementConfiguration {
    EntitlementProtocolType getProtocol();

    /** The application id asked for (TS.43 "app"); null or blank means VoWiFi, "ap2004". */
    String getProtocolVariation();

    String getServerUrl();

    /** MCC and MNC (5 or 6 digits), for the EAP-AKA identity. */
    String getMccmnc();

    String getMsisdnPrefix();
}
