/*
 * Holds one observation record together with a copy of the attributes of the species observed, and
 * moves it between Android components by flattening it into a Parcel. writeToParcel and the Parcel
 * constructor are two halves of one format: they must visit the same fields in the same order with
 * the same encoding, because a Parcel carries no field names and any mismatch shifts every later
 * read. Nullable numbers, enums and the date are preceded by a presence byte, and nullable
 * Booleans fold into one three-valued byte. descYear uses a sentinel int, enums travel by constant
 * name and the date travels as day-month-year text. CREATOR is the entry point the platform uses
 * to rebuild instances.
 */
package com.app.rusmammals.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.app.rusmammals.entities.enums.CharacterData;
import com.app.rusmammals.entities.enums.DataSource;
import com.app.rusmammals.entities.enums.DeterminationMethod;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class SpecieEntry implements Parcelable {
    private Long id;
    private Long localId;
    private Double latitude;
    private Double longitude;
    private Integer accuracy;
    private Boolean isLoaded;
    private Integer animalCount;
    private String comment;
    private String photos;
    private String sounds;
    private String placeDescription;
    private String creator;
    /**
     * specieId through author repeat the species attributes that SpecieBuilder collects, without
     * its sort and trueSpecie values.
     */
    private Long specieId;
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
    private DataSource dataSource;
    private DeterminationMethod determinationMethod;
    private CharacterData characterData;
    private LocalDate dateOfObservation;

    /**
     * Arguments are positional and many share a type, such as latitude and longitude as two
     * Doubles and the long run of Strings, so a swapped pair compiles and quietly stores values in
     * the wrong fields. The parameter order here differs from both the field order and the Parcel
     * order, so it is no guide to either.
     */
    public SpecieEntry(Long id, Long localId, Double latitude, Double longitude, Integer accuracy, Boolean isLoaded, Integer animalCount, String comment, String photos, String sounds, DataSource dataSource, DeterminationMethod determinationMethod, CharacterData characterData, LocalDate dateOfObservation, String placeDescription, String creator, Long specieId, String ruName, String latName, String squad, String family, String genus, Boolean isEu, String description, Boolean isAlien, String nomen, String epid, String agricultural, String rfStatus, Short descYear, String author) {
        this.id = id;
        this.localId = localId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.isLoaded = isLoaded;
        this.animalCount = animalCount;
        this.comment = comment;
        this.photos = photos;
        this.sounds = sounds;
        this.dataSource = dataSource;
        this.determinationMethod = determinationMethod;
        this.characterData = characterData;
        this.dateOfObservation = dateOfObservation;
        this.placeDescription = placeDescription;
        this.creator = creator;
        this.specieId = specieId;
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
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Each readByte here consumes the
     * presence or Boolean byte that the writer emitted just before the value.
     */
    protected SpecieEntry(Parcel in) {
        // A 0 flag means the writer stored null and wrote nothing more for id. Any other flag
        // means a long follows and must be read next.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        if (in.readByte() == 0) {
            localId = null;
        } else {
            localId = in.readLong();
        }
        if (in.readByte() == 0) {
            latitude = null;
        } else {
            latitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            longitude = null;
        } else {
            longitude = in.readDouble();
        }
        if (in.readByte() == 0) {
            accuracy = null;
        } else {
            accuracy = in.readInt();
        }
        // Decodes the three-valued byte: 0 gives null, 1 gives true and anything else gives false,
        // matching the writer's 0, 1 and 2.
        byte tmpIsLoaded = in.readByte();
        isLoaded = tmpIsLoaded == 0 ? null : tmpIsLoaded == 1;
        if (in.readByte() == 0) {
            animalCount = null;
        } else {
            animalCount = in.readInt();
        }
        // Strings need no presence flag because Parcel writeString and readString carry null
        // themselves.
        comment = in.readString();
        photos = in.readString();
        sounds = in.readString();
        placeDescription = in.readString();
        creator = in.readString();
        if (in.readByte() == 0) {
            specieId = null;
        } else {
            specieId = in.readLong();
        }
        ruName = in.readString();
        latName = in.readString();
        squad = in.readString();
        family = in.readString();
        genus = in.readString();
        byte tmpIsEu = in.readByte();
        isEu = tmpIsEu == 0 ? null : tmpIsEu == 1;
        description = in.readString();
        byte tmpIsAlien = in.readByte();
        isAlien = tmpIsAlien == 0 ? null : tmpIsAlien == 1;
        nomen = in.readString();
        epid = in.readString();
        agricultural = in.readString();
        rfStatus = in.readString();
        // descYear was written as a full int, with Integer.MAX_VALUE marking null. No short can
        // reach that value, so the marker cannot collide with a real value: a stored 1758 reads
        // back as (short) 1758, and MAX_VALUE reads back as null.
        int readIntDescYear = in.readInt();
        descYear = readIntDescYear != Integer.MAX_VALUE ? (short) readIntDescYear : null;
        author = in.readString();
        // Enums arrive as constant names. valueOf throws IllegalArgumentException for a name with
        // no matching constant, so the constants of DataSource, DeterminationMethod and
        // CharacterData must be named the same on both sides of the transfer.
        if (in.readByte() == 0) {
            dataSource = null;
        } else {
            dataSource = DataSource.valueOf(in.readString());
        }
        if (in.readByte() == 0) {
            determinationMethod = null;
        } else {
            determinationMethod = DeterminationMethod.valueOf(in.readString());
        }
        if (in.readByte() == 0) {
            characterData = null;
        } else {
            characterData = CharacterData.valueOf(in.readString());
        }
        if (in.readByte() == 0) {
            dateOfObservation = null;
        } else {
            // The pattern must match the one in writeToParcel exactly. A new formatter is built on
            // every read, and a string that does not fit dd.MM.yyyy makes parse throw
            // IllegalArgumentException.
            dateOfObservation = LocalDate.parse(in.readString(), DateTimeFormat.forPattern("dd.MM.yyyy"));
        }
    }

    /**
     * The platform looks this field up by its exact name CREATOR when unparcelling, so it must
     * stay public, static and named this way. newArray lets it build typed arrays of entries.
     */
    public static final Creator<SpecieEntry> CREATOR = new Creator<SpecieEntry>() {
        @Override
        public SpecieEntry createFromParcel(Parcel in) {
            return new SpecieEntry(in);
        }

        @Override
        public SpecieEntry[] newArray(int size) {
            return new SpecieEntry[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Getter and setter names drop the is prefix of isLoaded, isEu and isAlien. Each returns the
     * boxed Boolean, which may be null.
     */
    public Boolean getLoaded() {
        return isLoaded;
    }

    public void setLoaded(Boolean loaded) {
        isLoaded = loaded;
    }

    public Integer getAnimalCount() {
        return animalCount;
    }

    public void setAnimalCount(Integer animalCount) {
        this.animalCount = animalCount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public String getSounds() {
        return sounds;
    }

    public void setSounds(String sounds) {
        this.sounds = sounds;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DeterminationMethod getDeterminationMethod() {
        return determinationMethod;
    }

    public void setDeterminationMethod(DeterminationMethod determinationMethod) {
        this.determinationMethod = determinationMethod;
    }

    public CharacterData getCharacterData() {
        return characterData;
    }

    public void setCharacterData(CharacterData characterData) {
        this.characterData = characterData;
    }

    public LocalDate getDateOfObservation() {
        return dateOfObservation;
    }

    public void setDateOfObservation(LocalDate dateOfObservation) {
        this.dateOfObservation = dateOfObservation;
    }

    public String getPlaceDescription() {
        return placeDescription;
    }

    public void setPlaceDescription(String placeDescription) {
        this.placeDescription = placeDescription;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Long getSpecieId() {
        return specieId;
    }

    public void setSpecieId(Long specieId) {
        this.specieId = specieId;
    }

    public String getRuName() {
        return ruName;
    }

    public void setRuName(String ruName) {
        this.ruName = ruName;
    }

    public String getLatName() {
        return latName;
    }

    public void setLatName(String latName) {
        this.latName = latName;
    }

    public String getSquad() {
        return squad;
    }

    public void setSquad(String squad) {
        this.squad = squad;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getGenus() {
        return genus;
    }

    public void setGenus(String genus) {
        this.genus = genus;
    }

    public Boolean getEu() {
        return isEu;
    }

    public void setEu(Boolean eu) {
        isEu = eu;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getAlien() {
        return isAlien;
    }

    public void setAlien(Boolean alien) {
        isAlien = alien;
    }

    public String getNomen() {
        return nomen;
    }

    public void setNomen(String nomen) {
        this.nomen = nomen;
    }

    public String getEpid() {
        return epid;
    }

    public void setEpid(String epid) {
        this.epid = epid;
    }

    public String getAgricultural() {
        return agricultural;
    }

    public void setAgricultural(String agricultural) {
        this.agricultural = agricultural;
    }

    public String getRfStatus() {
        return rfStatus;
    }

    public void setRfStatus(String rfStatus) {
        this.rfStatus = rfStatus;
    }

    public Short getDescYear() {
        return descYear;
    }

    public void setDescYear(Short descYear) {
        this.descYear = descYear;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * 0 declares that the parcel holds no file descriptors, which fits because only primitives and
     * Strings are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each value below is written in the order the Parcel constructor reads it, so adding,
     * removing or reordering a field needs the same change on both sides. flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nullable Long, Double and Integer fields write a lone 0 flag for null, or a 1 flag
        // followed by the value, because the primitive writers cannot carry null.
        if (id == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(id);
        }
        if (localId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(localId);
        }
        if (latitude == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(latitude);
        }
        if (longitude == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(longitude);
        }
        if (accuracy == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(accuracy);
        }
        // Packs a Boolean into one byte: null becomes 0, true becomes 1 and false becomes 2. For
        // example, isLoaded equal to false writes 2 and reads back as false.
        dest.writeByte((byte) (isLoaded == null ? 0 : isLoaded ? 1 : 2));
        if (animalCount == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(animalCount);
        }
        dest.writeString(comment);
        dest.writeString(photos);
        dest.writeString(sounds);
        dest.writeString(placeDescription);
        dest.writeString(creator);
        if (specieId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(specieId);
        }
        dest.writeString(ruName);
        dest.writeString(latName);
        dest.writeString(squad);
        dest.writeString(family);
        dest.writeString(genus);
        // isEu and isAlien use the same 0, 1, 2 encoding as isLoaded.
        dest.writeByte((byte) (isEu == null ? 0 : isEu ? 1 : 2));
        dest.writeString(description);
        dest.writeByte((byte) (isAlien == null ? 0 : isAlien ? 1 : 2));
        dest.writeString(nomen);
        dest.writeString(epid);
        dest.writeString(agricultural);
        dest.writeString(rfStatus);
        // Unboxes descYear and widens it to int. Integer.MAX_VALUE marks null and lies outside the
        // short range, so it never clashes with a stored value.
        dest.writeInt(descYear != null ? descYear : Integer.MAX_VALUE);
        dest.writeString(author);
        // Enums are written by name() rather than ordinal, so reordering constants does not change
        // what is read back, though renaming one does.
        if (dataSource == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeString(dataSource.name());
        }
        if (determinationMethod == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeString(determinationMethod.name());
        }
        if (characterData == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeString(characterData.name());
        }
        // The date is written as text in dd.MM.yyyy, the same pattern the Parcel constructor
        // parses. Changing one pattern without the other breaks the round trip.
        if (dateOfObservation == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeString(dateOfObservation.toString("dd.MM.yyyy"));
        }
    }
}
