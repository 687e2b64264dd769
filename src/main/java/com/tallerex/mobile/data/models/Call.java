/*
 * Maps one call-history record both to the SQLite table "Calls" through ReactiveAndroid's Model
 * base class and to a JSON object through Jackson annotations, so a single instance can be parsed
 * from a response and then saved as a row. Each JSON key is bound to its field twice, on the field
 * and on the accessor pair, and the column names repeat the same keys. Unknown JSON keys are kept
 * in a side map rather than rejected. The static getLineName helper reads the Product table to
 * turn a raw number into a display label.
 */
package com.tallerex.mobile.data.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.reactiveandroid.Model;
import com.reactiveandroid.annotation.Column;
import com.reactiveandroid.annotation.PrimaryKey;
import com.reactiveandroid.annotation.Table;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.data.AppDatabase;
import com.tallerex.mobile.data.models.userinfo.Product;

import java.util.HashMap;
import java.util.Map;

/**
 * NON_NULL drops null String, Integer and Double fields when writing JSON, but the two primitive
 * booleans can never be null and are always written. The order list fixes the sequence of the
 * listed keys in the output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "CallId",
    "Username",
    "DID",
    "Source",
    "Destination",
    "SentCli",
    "CostPerMinute",
    "BilledSeconds",
    "BilledMinutes",
    "StartCall",
    "EndCall",
    "Status",
    "DialedExtension",
    "Incoming",
    "VoiceMail",
    "VoiceMailURL",
    "RecordingURL"
})
@Table(database = AppDatabase.class, name = "Calls")
public class Call extends Model {

    // As primitives, Incoming and VoiceMail read as false when the JSON has no such key, so a
    // missing value cannot be told apart from an explicit false.
    @Column(name = "Incoming")
    @JsonProperty("Incoming")
    private boolean Incoming;
    @Column(name = "VoiceMail")
    @JsonProperty("VoiceMail")
    private boolean VoiceMail;
    // The boxed numeric fields stay null when the key is absent, so callers that unbox them must
    // check for null first.
    @Column(name = "BilledMinutes")
    @JsonProperty("BilledMinutes")
    private Integer billedMinutes;
    @Column(name = "BilledSeconds")
    @JsonProperty("BilledSeconds")
    private Integer billedSeconds;
    @Column(name = "CallId")
    @JsonProperty("CallId")
    private String callId;
    @Column(name = "CostPerMinute")
    @JsonProperty("CostPerMinute")
    private Double costPerMinute;
    @Column(name = "DID")
    @JsonProperty("DID")
    private String dID;
    @Column(name = "Destination")
    @JsonProperty("Destination")
    private String destination;
    @Column(name = "DialedExtension")
    @JsonProperty("DialedExtension")
    private String dialedExtension;
    @Column(name = "EndCall")
    @JsonProperty("EndCall")
    private String endCall;
    @Column(name = "RecordingURL")
    @JsonProperty("RecordingURL")
    private String recordingURL;
    @Column(name = "SentCli")
    @JsonProperty("SentCli")
    private String sentCli;
    @Column(name = "Source")
    @JsonProperty("Source")
    private String source;
    @Column(name = "StartCall")
    @JsonProperty("StartCall")
    private String startCall;
    @Column(name = "Status")
    @JsonProperty("Status")
    private String status;
    @Column(name = "Username")
    @JsonProperty("Username")
    private String username;
    @Column(name = "VoiceMailURL")
    @JsonProperty("VoiceMailURL")
    private String voiceMailURL;
    public boolean isIncoming() {
        return Incoming;
    }

    public void setIncoming(boolean incoming) {
        Incoming = incoming;
    }

    public boolean isVoiceMail() {
        return VoiceMail;
    }

    public void setVoiceMail(boolean voiceMail) {
        VoiceMail = voiceMail;
    }

    @JsonProperty("CallId")
    public String getCallId() {
        return callId;
    }

    @JsonProperty("CallId")
    public void setCallId(String callId) {
        this.callId = callId;
    }

    @JsonProperty("Username")
    public String getUsername() {
        return username;
    }

    @JsonProperty("Username")
    public void setUsername(String username) {
        this.username = username;
    }

    @JsonProperty("DID")
    public String getDID() {
        return dID;
    }

    @JsonProperty("DID")
    public void setDID(String dID) {
        this.dID = dID;
    }

    @JsonProperty("Source")
    public String getSource() {
        return source;
    }

    @JsonProperty("Source")
    public void setSource(String source) {
        this.source = source;
    }

    @JsonProperty("Destination")
    public String getDestination() {
        return destination;
    }

    @JsonProperty("Destination")
    public void setDestination(String destination) {
        this.destination = destination;
    }

    @JsonProperty("SentCli")
    public void setSentCli(String sentCli) {
        this.sentCli = sentCli;
    }

    @JsonProperty("SentCli")
    public String getSentCli() {return this.sentCli; }


    @JsonProperty("VoiceMailURL")
    public void setVoiceMailURL(String voiceMailURL) {
        this.voiceMailURL = voiceMailURL;
    }


    @JsonProperty("VoiceMailURL")
    public String getVoiceMailURL() {
        return voiceMailURL;
    }

    @JsonProperty("RecordingURL")
    public void setRecordingURL(String recordingURL) {
        this.recordingURL = recordingURL;
    }


    @JsonProperty("RecordingURL")
    public String getRecordingURL() {
        return recordingURL;
    }

    @JsonProperty("CostPerMinute")
    public Double getCostPerMinute() {
        return costPerMinute;
    }

    @JsonProperty("CostPerMinute")
    public void setCostPerMinute(Double costPerMinute) {
        this.costPerMinute = costPerMinute;
    }

    @JsonProperty("BilledSeconds")
    public Integer getBilledSeconds() {
        return billedSeconds;
    }

    @JsonProperty("BilledSeconds")
    public void setBilledSeconds(Integer billedSeconds) {
        this.billedSeconds = billedSeconds;
    }

    @JsonProperty("BilledMinutes")
    public Integer getBilledMinutes() {
        return billedMinutes;
    }

    @JsonProperty("BilledMinutes")
    public void setBilledMinutes(Integer billedMinutes) {
        this.billedMinutes = billedMinutes;
    }

    @JsonProperty("StartCall")
    public String getStartCall() {
        return startCall;
    }

    @JsonProperty("StartCall")
    public void setStartCall(String startCall) {
        this.startCall = startCall;
    }

    @JsonProperty("EndCall")
    public String getEndCall() {
        return endCall;
    }

    @JsonProperty("EndCall")
    public void setEndCall(String endCall) {
        this.endCall = endCall;
    }

    @JsonProperty("Status")
    public String getStatus() {
        return status;
    }

    // Returns the stored free-text label of the Product whose DID equals idFrom, or else the
    // number with a leading "+". For idFrom "123": with no matching row it returns "+123"; with a
    // row whose free text is "Office" it returns "Office"; with free text that is null, empty or
    // "NULL" it returns "+123".
    public static String  getLineName(String idFrom){
        // Runs a synchronous query on the Product table, so the database must be set up before
        // this is called. A null idFrom is compared as the text "null".
        Product prod = Select
                .from(Product.class)
                .where("DID=?", String.valueOf(idFrom))
                .fetchSingle();
        String finalidfrom = "+" + idFrom;
        if (prod == null)
            return finalidfrom;
        else {
            finalidfrom = prod.getFreetext();
            // Rejects the literal text "null", compared without regard to case, as well as a real
            // null or an empty string, so that none of these reaches the screen as a label.
            if (finalidfrom != null && finalidfrom.length() > 0 && !finalidfrom.equalsIgnoreCase("null")) {
                return finalidfrom;
            }
            return "+" + idFrom;
        }
    }
    @JsonProperty("Status")
    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty("DialedExtension")
    public String getDialedExtension() {
        return dialedExtension;
    }

    @JsonProperty("DialedExtension")
    public void setDialedExtension(String dialedExtension) {
        this.dialedExtension = dialedExtension;
    }

    // The primary key has a getter but no setter in this class, so no code in this file assigns
    // it.
    @PrimaryKey(name = "id")
    private Long id;


    public Long getId()
    {
        return id;
    }

    // Collects every JSON key that is not mapped above. This map carries no @Column annotation,
    // unlike the mapped fields.
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Returns the live map rather than a copy, so changes made by a caller stay on this instance
    // and are written out again on serialization.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
