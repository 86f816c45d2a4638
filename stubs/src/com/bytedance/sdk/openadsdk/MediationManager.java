/* Stand-in for the CSJ mediation manager that reward, splash and feed ads hand out (readiness, shown eCPM, destroy). */
package com.bytedance.sdk.openadsdk;

import java.util.UUID;

public class MediationManager {
    /** eCPM the stand-in reports for every ad. */
    static final String ECPM = "100";

    public static class EcpmInfo {
        private final String slotId;
        private final String requestId = UUID.randomUUID().toString();

        EcpmInfo(String slotId) { this.slotId = slotId; }

        public String getEcpm() { return ECPM; }
        public String getSlotId() { return slotId; }
        public String getSdkName() { return "csj"; }
        public String getRequestId() { return requestId; }
    }

    boolean shown, destroyed;
    private final EcpmInfo ecpm;

    MediationManager(AdSlot slot) {
        ecpm = new EcpmInfo(slot.codeId);
    }

    public boolean isReady() { return !shown && !destroyed; }
    public boolean isExpress() { return true; }
    public EcpmInfo getShowEcpm() { return ecpm; }
    public void destroy() { destroyed = true; }
}
