/*
 * Callback that MmsService invokes on its receiver thread for each decoded event.
 */
package upm.virtualgateway.mms;

public interface MmsServiceLisnener {

    void mmsServiceEvent(MmsServiceEvent event);
}
