/*
 * Holds one inbox message's fields and makes it Parcelable so it can travel in Intents and
 * Bundles. writeToParcel and the private Parcel constructor must write and read the same fields in
 * the same order: eight strings, the creation date as milliseconds, then two flag bytes. CREATOR
 * is the static field Android looks up to rebuild instances. The no-argument constructor fills
 * every string with "" and the date with the current time, which keeps the adapter's isEmpty and
 * equalsIgnoreCase calls from meeting null.
 */
package com.galvanix.accesscontrol.controls.inbox;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Message implements Parcelable {

    private Message mData;
    public String messageGuid;
    public String subject;
    public String body;
    public String fileURL;
    public String thumbnail;
    public String messageType;
    public Date creationDate;
    public boolean isRead;
    public boolean isReceived;
    public String responseOptions;
    public String responseOptionSelected;


    // Empty Constructor
    @SuppressWarnings("unused")
    public Message() {
        // Every string starts empty rather than null.
        this.messageGuid = "";
        this.subject = "";
        this.body = "";
        this.fileURL = "";
        this.thumbnail = "";
        this.messageType = "";
        this.creationDate = new Date();
        this.isRead = false;
        this.isReceived = false;
        this.responseOptions = "";
        this.responseOptionSelected = "";
    }

    // Default Constructor
    public Message(String messageGuid, String subject, String body, String fileURL, String thumbnail, String messageType, Date creationDate, boolean isRead, boolean isReceived, String responseOptions, String responseOptionSelected) {
        // Values are stored as given, nulls included.
        this.messageGuid = messageGuid;
        this.subject = subject;
        this.body = body;
        this.fileURL = fileURL;
        this.thumbnail = thumbnail;
        this.messageType = messageType;
        this.creationDate = creationDate;
        this.isRead = isRead;
        this.isReceived = isReceived;
        this.responseOptions = responseOptions;
        this.responseOptionSelected = responseOptionSelected;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written.
        return 0;
    }

    @Override
    public String toString() {
        // Lists every field except messageType and mData.
        return "Message{" +
                "messageGuid='" + messageGuid + '\'' +
                ", subject='" + subject + '\'' +
                ", body='" + body + '\'' +
                ", fileURL='" + fileURL + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", creationDate=" + creationDate +
                ", isRead=" + isRead +
                ", isReceived=" + isReceived +
                ", responseOptions=" + responseOptions +
                ", responseOptionSelected=" + responseOptionSelected +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // This order must match the reads in the private Parcel constructor exactly, or every
        // later field is read from the wrong slot.
        dest.writeString(messageGuid);
        dest.writeString(subject);
        dest.writeString(body);
        dest.writeString(fileURL);
        dest.writeString(thumbnail);
        dest.writeString(messageType);
        dest.writeString(responseOptions);
        dest.writeString(responseOptionSelected);
        // A null date is written as -1 and read back as null; for example, a date at epoch 0
        // writes 0 and reads back as that same date.
        dest.writeLong(creationDate != null ? creationDate.getTime() : -1);
        // Booleans are written as bytes, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (isRead ? 1 : 0));
        dest.writeByte((byte) (isReceived ? 1 : 0));
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel in) {
            // Rebuilds the message with the private constructor, which reads fields in write
            // order.
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    private Message(Parcel parcel) {
        messageGuid = parcel.readString();
        subject = parcel.readString();
        body = parcel.readString();
        fileURL = parcel.readString();
        thumbnail = parcel.readString();
        messageType = parcel.readString();
        responseOptions = parcel.readString();
        responseOptionSelected = parcel.readString();
        long tmpCreationDate = parcel.readLong();
        // -1 marks a missing date, so a real date of exactly -1 ms would also come back as null.
        creationDate = tmpCreationDate != -1 ? new Date(tmpCreationDate) : null;
        isRead = parcel.readByte() != 0;
        isReceived = parcel.readByte() != 0;
    }
}
