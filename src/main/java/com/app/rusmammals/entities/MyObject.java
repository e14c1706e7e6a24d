package com.app.rusmammals.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import org.joda.time.LocalDateTime;

/**
 * The user's own map object. Parcelable, so the write order and the read order must stay
 * identical.
 */
@Entity
public class MyObject implements Parcelable {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private Double latitude;
    private Double longitude;
    private Integer icon;
    private String description;
    private LocalDateTime created;
    private String geometry;
    private String photos;

    public MyObject() {
    }

    @Ignore
    protected MyObject(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        icon = (Integer) in.readValue(Integer.class.getClassLoader());
        description = in.readString();
        String createdText = in.readString();
        created = createdText == null ? null : LocalDateTime.parse(createdText);
        geometry = in.readString();
        photos = in.readString();
    }

    public static final Creator<MyObject> CREATOR = new Creator<MyObject>() {
        @Override
        public MyObject createFromParcel(Parcel in) {
            return new MyObject(in);
        }

        @Override
        public MyObject[] newArray(int size) {
            return new MyObject[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocalDateTime getCreated() {
        return created;
    }

    public void setCreated(LocalDateTime created) {
        this.created = created;
    }

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(id);
        parcel.writeValue(latitude);
        parcel.writeValue(longitude);
        parcel.writeValue(icon);
        parcel.writeString(description);
        // LocalDateTime travels as ISO text, which the read constructor parses back.
        parcel.writeString(created == null ? null : created.toString());
        parcel.writeString(geometry);
        parcel.writeString(photos);
    }
}
