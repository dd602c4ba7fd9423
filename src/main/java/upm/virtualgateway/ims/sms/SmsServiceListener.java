/*
 * Callbacks for a received SMS, a received MMS indication and a submit report, the latter
 * delivered with its send processing context.
 */
package upm.virtualgateway.ims.sms;

import upm.virtualgateway.gw.SendCallProcessingContext;
import upm.virtualgateway.mms.MmsIndication;

public interface SmsServiceListener
{
    void incomingSmsRecieve(IncomingSms sms);

    void incomingMmsRecieve(MmsIndication mms);

    void submitReportRecieve(SendCallProcessingContext ctx);
}
