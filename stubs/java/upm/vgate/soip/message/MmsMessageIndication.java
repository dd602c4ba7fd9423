package upm.vgate.soip.message;

/**
 * Stand-in replacement for the SOIP library (vGate link): MMS_RCV_MSG_INDICATION, an incoming MMS
 * notification.
 */
public class MmsMessageIndication extends SoipIndication {

    private String imsi;
    private int port;
    private int flags;
    private String oad;
    private String dad;
    private byte[] pdu;

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setOAD(String oad) {
        this.oad = oad;
    }

    public void setDAD(String dad) {
        this.dad = dad;
    }

    public void setPdu(byte[] pdu) {
        this.pdu = pdu;
    }
}
