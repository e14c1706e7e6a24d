/*
 * Species record that is stored in the Room table "specie" and passed between Android components
 * as a Parcelable. Room builds it through the full constructor, since that is the only constructor
 * not marked @Ignore. writeToParcel and the Parcel constructor share one field order, and each
 * uses its own null encoding: a presence byte for id, a 0/1/2 byte for each Boolean, and
 * Integer.MAX_VALUE for a missing Short. Only id and sort can be changed after construction.
 */
package com.app.rusmammals.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * The table name is fixed to "specie" instead of being taken from the class name.
 */
@Entity(tableName = "specie")
public class Specie implements Parcelable {
    @PrimaryKey
    private Long id;
    private String ruName;
    private String latName;
    private String squad;
    private String family;
    private String genus;
    private Boolean isEu;
    private String description;
    private Boolean isAlien;
    private String nomen;
    private String epid;
    private String agricultural;
    private String rfStatus;
    private Short descYear;
    private String author;
    private Short sort;
    private Boolean trueSpecie;

    /**
     * Room matches these parameters to columns by name, so renaming a field requires renaming its
     * parameter too.
     */
    public Specie(Long id, String ruName, String latName, String squad, String family,
                  String genus, Boolean isEu, String description, Boolean isAlien,
                  String nomen, String epid, String agricultural, String rfStatus,
                  Short descYear, String author, Short sort, Boolean trueSpecie) {
        this.id = id;
        this.ruName = ruName;
        this.latName = latName;
        this.squad = squad;
        this.family = family;
        this.genus = genus;
        this.isEu = isEu;
        this.description = description;
        this.isAlien = isAlien;
        this.nomen = nomen;
        this.epid = epid;
        this.agricultural = agricultural;
        this.rfStatus = rfStatus;
        this.descYear = descYear;
        this.author = author;
        this.sort = sort;
        this.trueSpecie = trueSpecie;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; a mismatch shifts every later
     * read.
     */
    @Ignore
    protected Specie(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        ruName = in.readString();
        latName = in.readString();
        squad = in.readString();
        family = in.readString();
        genus = in.readString();
        // 0 decodes to null, 1 to true and any other byte to false, matching the 0/1/2 written by
        // writeToParcel.
        byte tmpIsEu = in.readByte();
        isEu = tmpIsEu == 0 ? null : tmpIsEu == 1;
        description = in.readString();
        byte tmpIsAlien = in.readByte();
        isAlien = tmpIsAlien == 0 ? null : tmpIsAlien == 1;
        nomen = in.readString();
        epid = in.readString();
        agricultural = in.readString();
        rfStatus = in.readString();
        // Integer.MAX_VALUE stands for null because no short value can reach it. A sort of 5 is
        // written as int 5 and cast back to (short) 5, while a null sort is written as 2147483647
        // and read back as null.
        int tempDescYear = in.readInt();
        descYear = tempDescYear == Integer.MAX_VALUE ? null : (short)tempDescYear;
        author = in.readString();
        int tempSort = in.readInt();
        sort = tempSort == Integer.MAX_VALUE ? null : (short)tempSort;
        byte tmpTrueSpecie = in.readByte();
        trueSpecie = tmpTrueSpecie == 0 ? null : tmpTrueSpecie == 1;
    }

    /**
     * Parcelable factory that Android uses to rebuild single species and to create typed arrays of
     * them.
     */
    public static final Creator<Specie> CREATOR = new Creator<Specie>() {
        @Override
        public Specie createFromParcel(Parcel in) {
            return new Specie(in);
        }

        @Override
        public Specie[] newArray(int size) {
            return new Specie[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRuName() {
        return ruName;
    }

    public String getLatName() {
        return latName;
    }

    public String getSquad() {
        return squad;
    }

    public String getFamily() {
        return family;
    }

    public String getGenus() {
        return genus;
    }

    public Boolean getEu() {
        return isEu;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getAlien() {
        return isAlien;
    }

    public String getNomen() {
        return nomen;
    }

    public String getEpid() {
        return epid;
    }

    public String getAgricultural() {
        return agricultural;
    }

    public String getRfStatus() {
        return rfStatus;
    }

    public Short getDescYear() {
        return descYear;
    }

    public String getAuthor() {
        return author;
    }

    public Short getSort() {
        return sort;
    }

    public void setSort(Short sort) {
        this.sort = sort;
    }

    public Boolean getTrueSpecie() {
        return trueSpecie;
    }

    /**
     * No file descriptors are written, so the flags value is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the parcel layout the Parcel constructor depends on. Strings go in
     * directly, since writeString handles null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if (id == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeLong(id);
        }
        parcel.writeString(ruName);
        parcel.writeString(latName);
        parcel.writeString(squad);
        parcel.writeString(family);
        parcel.writeString(genus);
        // Null becomes 0, true 1 and false 2, the same three-state scheme used for isAlien and
        // trueSpecie.
        parcel.writeByte((byte) (isEu == null ? 0 : isEu ? 1 : 2));
        parcel.writeString(description);
        parcel.writeByte((byte) (isAlien == null ? 0 : isAlien ? 1 : 2));
        parcel.writeString(nomen);
        parcel.writeString(epid);
        parcel.writeString(agricultural);
        parcel.writeString(rfStatus);
        // Each Short is widened to int before writing, and null is written as the MAX_VALUE
        // sentinel.
        parcel.writeInt(descYear != null ? descYear : Integer.MAX_VALUE);
        parcel.writeString(author);
        parcel.writeInt(sort != null ? sort : Integer.MAX_VALUE);
        parcel.writeByte((byte) (trueSpecie == null ? 0 : trueSpecie ? 1 : 2));
    }
}
