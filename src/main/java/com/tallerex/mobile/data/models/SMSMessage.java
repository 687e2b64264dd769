/*
 * Represents one SMS both as a JSON object, whose keys Jackson maps through the @JsonProperty
 * names, and as a row of the SMSMessages table through ReactiveAndroid. The same fields serve both
 * views, so a parsed message can be saved as it is. Identity rests on the message id: equals and
 * hashCode compare it without regard to case, and the table keeps one row per id. A local read
 * flag is stored with the row but is not among the listed JSON keys.
 */
package com.tallerex.mobile.data.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.reactiveandroid.Model;
import com.reactiveandroid.annotation.Column;
import com.reactiveandroid.annotation.ConflictAction;
import com.reactiveandroid.annotation.PrimaryKey;
import com.reactiveandroid.annotation.Table;
import com.reactiveandroid.annotation.Unique;
import com.tallerex.mobile.data.AppDatabase;

/**
 * NON_NULL drops any null field from serialized JSON instead of writing it as null, and
 * JsonPropertyOrder fixes the order of the keys that remain.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Direction",
        "From",
        "Id",
        "Message",
        "ReceiveTime",
        "Status",
        "Supplier",
        "To"
})
@Table(database = AppDatabase.class, name = "SMSMessages")
public class SMSMessage extends Model {

    @PrimaryKey(name = "id")
    private Long id;

    @JsonProperty("Direction")
    @Column(name = "Direction")
    private String direction;

    // The column name differs from the JSON key, so renaming either one affects only its own side;
    // the same holds for ToN.
    @JsonProperty("From")
    @Column(name = "FromN")
    private String fromN;

    // With REPLACE, saving a row whose MessageId already exists replaces the old row instead of
    // failing.
    @JsonProperty("Id")
    @Column(name = "MessageId")
    @Unique(onUniqueConflict = ConflictAction.REPLACE)
    private String messageId;

    @JsonProperty("Message")
    @Column(name = "Message")
    private String message;

    @JsonProperty("ReceiveTime")
    @Column(name = "ReceiveTime")
    private String receiveTime;

    @JsonProperty("Status")
    @Column(name = "Status")
    private String status;

    @JsonProperty("Supplier")
    @Column(name = "Supplier")
    private String supplier;

    @JsonProperty("To")
    @Column(name = "ToN")
    private String toN;

    // Held as a String, not a boolean, and set only through setIsRead.
    @Column(name = "IsRead")
    private String isRead;

    public Long getId() {
        return id;
    }

    @JsonProperty("Direction")
    public String getDirection() {
        return direction;
    }

    @JsonProperty("Direction")
    public void setDirection(String direction) {
        this.direction = direction;
    }

    @JsonProperty("From")
    public String getFromN() {
        return fromN;
    }

    @JsonProperty("From")
    public void setFromN(String fromN) {
        this.fromN = fromN;
    }

    @JsonProperty("Id")
    public String getMessageId() {
        return messageId;
    }

    @JsonProperty("Id")
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @JsonProperty("Message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("Message")
    public void setMessage(String message) {
        this.message = message;
    }

    @JsonProperty("ReceiveTime")
    public String getReceiveTime() {
        return receiveTime;
    }

    @JsonProperty("ReceiveTime")
    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }

    @JsonProperty("Status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("Status")
    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty("Supplier")
    public String getSupplier() {
        return supplier;
    }

    @JsonProperty("Supplier")
    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    @JsonProperty("To")
    public String getToN() {
        return toN;
    }

    @JsonProperty("To")
    public void setToN(String toN) {
        this.toN = toN;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public String isRead() {
        return isRead;
    }

    // Two messages are equal when their ids match without regard to case, whatever their other
    // fields hold; an object of any other type is never equal.
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SMSMessage) {
            return messageId.equalsIgnoreCase(((SMSMessage) obj).getMessageId());
        }

        return false;
    }

    // Each character is passed through upper and then lower case, so ids that equalsIgnoreCase
    // treats as equal get the same hash. For example "Ab", "aB" and "AB" all give 31 * 97 + 98 =
    // 3105, and a null id gives 0.
    @Override
    public int hashCode() {
        if (messageId == null) {
            return 0;
        }
        int hash = 0;
        for (int i = 0; i < messageId.length(); i++) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(messageId.charAt(i)));
        }
        return hash;
    }
}
