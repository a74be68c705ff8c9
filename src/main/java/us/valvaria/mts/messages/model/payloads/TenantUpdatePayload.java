/*
 * Holds one string that Jackson reads and writes under the JSON key CmdTag, spelled with exactly
 * that capitalisation.
 */
package us.valvaria.mts.messages.model.payloads;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TenantUpdatePayload {

    @JsonProperty("CmdTag")
    private String CmdTag;

    public String getCmdTag() {
        return CmdTag;
    }

    public void setCmdTag(String cmdTag) {
        CmdTag = cmdTag;
    }


}
