package com.tormerio.contacts.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** A contact from the phone's address book, with its numbers and e-mail addresses. */
public interface IPhoneContact extends IContactBase {

    /** One number (type 0) or e-mail address (type 1) of a contact. */
    class HSContactContent implements Parcelable {
        private final int type;
        private final String value;
        private final String label;

        public HSContactContent(int type, String value, String label) {
            this.type = type;
            this.value = value;
            this.label = label;
        }

        public int getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(type);
            out.writeString(value);
            out.writeString(label);
        }

        public static final Parcelable.Creator<HSContactContent> CREATOR = new Parcelable.Creator<HSContactContent>() {
            public HSContactContent createFromParcel(Parcel in) {
                return new HSContactContent(in.readInt(), in.readString(), in.readString());
            }

            public HSContactContent[] newArray(int size) {
                return new HSContactContent[size];
            }
        };
    }

    ArrayList<HSContactContent> getPhoneNumbers();

    ArrayList<HSContactContent> getEmails();
}
