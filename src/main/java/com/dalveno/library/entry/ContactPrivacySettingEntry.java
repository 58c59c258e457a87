/*
 * Holds six integer privacy settings for a contact profile, each defaulting to 1. It is filled
 * from JSON through fromJson and stored as a binary stream of class name, version and the six ints
 * in declaration order. isSameAs compares two settings objects on a subset of the fields.
 */
package com.dalveno.library.entry;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONObject;

public class ContactPrivacySettingEntry implements Externalizable {

    public int location = 1;
    public int hometown = 1;
    public int languages = 1;
    public int nativeLanguage = 1;
    public int gender = 1;
    public int birthday = 1;


    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {

        String className = objectInput.readUTF();
        if (!getClass().getName().equals(className)) {
            throw new ClassNotFoundException("expect: " + getClass().getName() + ", got: " + className);
        }

        int version = objectInput.readInt();
        // Only version 1 is accepted here, unlike the other entries that take any positive
        // version, so a stream with a different layout version is rejected rather than misread.
        if (version <= 0 || version > 1) {
            throw new RuntimeException("bad version code from stream: " + version);
        }
        // Read order matches writeExternal: location, hometown, languages, nativeLanguage, gender,
        // birthday.
        location = objectInput.readInt();
        hometown = objectInput.readInt();
        languages = objectInput.readInt();
        nativeLanguage = objectInput.readInt();
        gender = objectInput.readInt();
        birthday = objectInput.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {

        objectOutput.writeUTF(getClass().getName());
        objectOutput.writeInt(1);
        objectOutput.writeInt(location);
        objectOutput.writeInt(hometown);
        objectOutput.writeInt(languages);
        objectOutput.writeInt(nativeLanguage);
        objectOutput.writeInt(gender);
        objectOutput.writeInt(birthday);

    }


    public static ContactPrivacySettingEntry fromJson(JSONObject object) {

        if (object == null) {
            return null;
        }

        ContactPrivacySettingEntry entry = new ContactPrivacySettingEntry();
        // Each missing key falls back to 1, the same as the field default, so fromJson(new
        // JSONObject()) matches a new instance.
        entry.location = object.optInt("location", 1);
        entry.hometown = object.optInt("hometown", 1);
        entry.languages = object.optInt("languages", 1);
        entry.nativeLanguage = object.optInt("nativeLanguage", 1);
        entry.gender = object.optInt("gender", 1);
        entry.birthday = object.optInt("birthday", 1);

        return entry;
    }


    @Override
    public String toString() {
        return "location: " + location + ", hometown: " + hometown + ", languages: " +
            languages + ", nativeLangauge: " + nativeLanguage + ", birthday: " + birthday +
            ", gender: " + gender;
    }

    public boolean isSameAs(ContactPrivacySettingEntry entry){
        if (entry == null){
            return false;
        }
        // Compares only nativeLanguage, languages, location and hometown, so two entries that
        // differ only in gender or birthday count as the same. A null argument returns false.
        return nativeLanguage == entry.nativeLanguage && languages == entry.languages && location == entry.location && hometown == entry.hometown;
    }
}
