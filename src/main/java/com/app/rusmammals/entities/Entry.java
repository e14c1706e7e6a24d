/*
 * Observation record that is stored as a Room row, sent over Gson, and passed between Android
 * components as a Parcelable. Room builds it through the no-arg constructor and setters, while app
 * code uses the full constructor. writeToParcel and the Parcel constructor share one field order
 * and one encoding: a presence byte before each nullable number, enum or date, and a three-state
 * byte for the boolean. verifiedFields checks that the required fields are present before the
 * record is used.
 */
package com.app.rusmammals.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.app.rusmammals.entities.enums.CharacterData;
import com.app.rusmammals.entities.enums.DataSource;
import com.app.rusmammals.entities.enums.DeterminationMethod;
import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

@Entity
public class Entry implements Parcelable {
    /**
     * Not the Room key and not set by the full constructor; it is carried only through setters,
     * Gson and the parcel.
     */
    private Long id;
    /**
     * Boxed Long, so a null value lets Room generate the key on insert; the full constructor
     * leaves it null for that reason.
     */
    @PrimaryKey(autoGenerate = true)
    private Long localId;
    private Double latitude;
    private Double longitude;
    private Integer accuracy;
    /**
     * Three states: null, true or false. The parcel encoding keeps all three apart.
     */
    private Boolean isLoaded;
    private Integer animalCount;
    private String comment;
    private String photos;
    private String sounds;
    private DataSource dataSource;
    private DeterminationMethod determinationMethod;
    private CharacterData characterData;
    private LocalDate dateOfObservation;
    /**
     * Gson writes "desc_place" and on reading accepts either "desc_place" or "description_place".
     */
    @SerializedName(value = "desc_place", alternate = "description_place")
    private String placeDescription;
    private String author;
    /**
     * Gson writes "species" and on reading also accepts "species_id".
     */
    @SerializedName(value = "species", alternate = "species_id")
    private Long specieId;
    private LocalDateTime created;

    @Ignore
    public Entry(Double latitude, Double longitude, Integer accuracy, Boolean isLoaded, Integer animalCount,
                 String comment, String photos, String sounds, DataSource dataSource, DeterminationMethod determinationMethod,
                 CharacterData characterData, LocalDate dateOfObservation, String placeDescription, String author,
                 Long specieId, LocalDateTime created) {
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
        this.author = author;
        this.specieId = specieId;
        this.created = created;
    }

    /**
     * The constructor Room uses; it fills every column through the setters afterwards.
     */
    public Entry() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any field added, removed or
     * reordered on one side has to change on the other, or every later read is shifted.
     */
    @Ignore
    protected Entry(Parcel in) {
        // Presence byte: 0 means null and no value follows; any other byte means a long follows.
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
        // 0 decodes to null, 1 to true and any other byte to false, matching the 0/1/2 written by
        // writeToParcel.
        byte tmpIsLoaded = in.readByte();
        isLoaded = tmpIsLoaded == 0 ? null : tmpIsLoaded == 1;
        if (in.readByte() == 0) {
            animalCount = null;
        } else {
            animalCount = in.readInt();
        }
        // Strings carry no presence byte, because writeString and readString already round-trip
        // null.
        comment = in.readString();
        photos = in.readString();
        sounds = in.readString();
        if (in.readByte() == 0) {
            dataSource = null;
        } else {
            // The text is the name() written by writeToParcel, so valueOf finds the same constant.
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
            // Uses the day.month.four-digit-year pattern written by writeToParcel, not the ISO
            // form that LocalDateConverter stores in Room.
            dateOfObservation = LocalDate.parse(in.readString(), DateTimeFormat.forPattern("dd.MM.yyyy"));
        }
        placeDescription = in.readString();
        author = in.readString();
        if (in.readByte() == 0) {
            specieId = null;
        } else {
            specieId = in.readLong();
        }
        if (in.readByte() == 0) {
            created = null;
        } else {
            // ISO text, as writeToParcel writes it.
            created = LocalDateTime.parse(in.readString());
        }
    }

    /**
     * Parcelable factory that Android uses to rebuild single entries and to size arrays of them.
     */
    public static final Creator<Entry> CREATOR = new Creator<Entry>() {
        @Override
        public Entry createFromParcel(Parcel in) {
            return new Entry(in);
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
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

    public Double getLongitude() {
        return longitude;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public Boolean getLoaded() {
        return isLoaded;
    }

    public Integer getAnimalCount() {
        return animalCount;
    }

    public String getComment() {
        return comment;
    }

    public String getPhotos() {
        return photos;
    }

    public String getSounds() {
        return sounds;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DeterminationMethod getDeterminationMethod() {
        return determinationMethod;
    }

    public CharacterData getCharacterData() {
        return characterData;
    }

    public LocalDate getDateOfObservation() {
        return dateOfObservation;
    }

    public String getPlaceDescription() {
        return placeDescription;
    }

    public String getAuthor() {
        return author;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
    }

    public void setLoaded(Boolean loaded) {
        isLoaded = loaded;
    }

    public void setAnimalCount(Integer animalCount) {
        this.animalCount = animalCount;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public void setSounds(String sounds) {
        this.sounds = sounds;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDeterminationMethod(DeterminationMethod determinationMethod) {
        this.determinationMethod = determinationMethod;
    }

    public void setCharacterData(CharacterData characterData) {
        this.characterData = characterData;
    }

    public void setDateOfObservation(LocalDate dateOfObservation) {
        this.dateOfObservation = dateOfObservation;
    }

    public void setPlaceDescription(String placeDescription) {
        this.placeDescription = placeDescription;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setSpecieId(Long specieId) {
        this.specieId = specieId;
    }

    public Long getSpecieId() {
        return this.specieId;
    }

    /**
     * Returns the message for the first missing required field, checked in a fixed order (species,
     * longitude, latitude, place description, author, date), or null when all are set. If both
     * species and date are missing, only the species message is returned. An empty place
     * description or author still passes, because only null is checked.
     */
    public String verifiedFields() {
        if (specieId == null)
            return "Не выбран вид";
        else if (longitude == null)
            return "Не выбрана долгота";
        else if (latitude == null)
            return "Не выбрана широта";
        else if (placeDescription == null)
            return "Нет описания места";
        else if (author == null)
            return "Нет автора";
        else if (dateOfObservation == null)
            return "Не выбрана дата";
        else
            return null;
    }

    public LocalDateTime getCreated() {
        return created;
    }

    public void setCreated(LocalDateTime created) {
        this.created = created;
    }

    /**
     * No file descriptors are written, so the flags value is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Presence byte 1 followed by the value, or a lone 0 for null. Strings are written directly,
     * and enums are written by name().
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if (id == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeLong(id);
        }
        if (localId == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeLong(localId);
        }
        if (latitude == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(latitude);
        }
        if (longitude == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeDouble(longitude);
        }
        if (accuracy == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(accuracy);
        }
        // Null becomes 0, true 1 and false 2, so a false value is not confused with null when read
        // back.
        parcel.writeByte((byte) (isLoaded == null ? 0 : isLoaded ? 1 : 2));
        if (animalCount == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(animalCount);
        }
        parcel.writeString(comment);
        parcel.writeString(photos);
        parcel.writeString(sounds);
        if (dataSource == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeString(dataSource.name());
        }
        if (determinationMethod == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeString(determinationMethod.name());
        }
        if (characterData == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeString(characterData.name());
        }
        if (dateOfObservation == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            // The pattern must stay identical to the one the Parcel constructor parses, or parsing
            // throws.
            parcel.writeString(dateOfObservation.toString("dd.MM.yyyy"));
        }
        parcel.writeString(placeDescription);
        parcel.writeString(author);
        if (specieId == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeLong(specieId);
        }
        if (created == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeString(created.toString());
        }
    }
}
