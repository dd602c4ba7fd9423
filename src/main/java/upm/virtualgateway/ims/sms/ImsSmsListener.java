/*
 * Declares the callbacks through which IMS SMS traffic on a gateway Port is reported: an incoming
 * payload with its content type, call id and a callback that takes the reply bytes, and the
 * accepted or failed outcome of an outgoing message identified by call id. Nested enums name the
 * content types and outcomes.
 */
package upm.virtualgateway.ims.sms;

import upm.virtualgateway.gw.Port;

public interface ImsSmsListener
{
    void handleIncomingMessage(Port port, byte[] payload, ImsSmsType smsType, String callId, ImsSmsListenerCallback imsSmsListenerCallback);

    void handleOutgoingMessageResponse(Port port, String callId, OutgoingMessageResponseType responseType);

    public static enum ImsSmsType
    {
        SMS_3GPP("vnd.3gpp.sms"),
        SMS_3GPP2("vnd.3gpp2.sms");

        private final String value;

        private ImsSmsType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * Linear search for the constant whose content-type string matches exactly; a null or
         * unknown string throws RuntimeException.
         */
        public static ImsSmsType value(String value)
        {
            for(ImsSmsType smsType : values())
            {
                if(smsType.value.equals(value))
                {
                    return smsType;
                }
            }
            throw new RuntimeException("Value provided is out of SmsType enumeration.");
        }
    }

    public static enum OutgoingMessageResponseType
    {
        ACCEPTED, FAILED
    }

    static interface ImsSmsListenerCallback
    {
        void handle(byte[] rpAck);
    }
}
