/*
 * Callback receiving own IPv4 and IPv6 addresses and the P-CSCF list when an IMS channel connects.
 */
package upm.virtualgateway.ssw;

import java.util.List;

public interface SswImsDataListener {    
    void imsChannelDataChanged(int channelId, String ownIp, String ownIp6, List<String> pcscfList);
}
