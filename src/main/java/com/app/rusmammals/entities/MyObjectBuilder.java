/*
 * Fluent builder for MyObject, reachable only inside this package. aMyObject starts an empty
 * builder, each with* call stores one value and returns the same builder so calls can be chained,
 * and build copies the stored values into a new MyObject through its setters. Any value never
 * supplied is passed on as null.
 */
package com.app.rusmammals.entities;

import org.joda.time.LocalDateTime;

/**
 * Only the static factory can create instances, because the constructor is private.
 */
final class MyObjectBuilder {
    private Long id;
    private Double latitude;
    private Double longitude;
    private Integer icon;
    private String description;
    private LocalDateTime created;
    private String geometry;
    private String photos;

    private MyObjectBuilder(){}

    /**
     * Each call starts an empty builder.
     */
    public static MyObjectBuilder aMyObject() {
        return new MyObjectBuilder();
    }

    public MyObjectBuilder withId(Long id) {
        this.id = id;
        return this;
    }

    public MyObjectBuilder withLatitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }
    public MyObjectBuilder withLongitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }

    public MyObjectBuilder withIcon(Integer icon) {
        this.icon = icon;
        return this;
    }

    public MyObjectBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    public MyObjectBuilder withCreatedDate(LocalDateTime created) {
        this.created = created;
        return this;
    }

    public MyObjectBuilder withGeometry(String geometry) {
        this.geometry = geometry;
        return this;
    }

    public MyObjectBuilder withPhotos(String photos) {
        this.photos = photos;
        return this;
    }

    /**
     * Creates a new MyObject on every call from the values held at that moment. The builder can
     * therefore be reused: a later with* call changes only objects built after it.
     */
    public MyObject build() {
        MyObject myObject = new MyObject();
        myObject.setId(this.id);
        myObject.setLatitude(this.latitude);
        myObject.setLongitude(this.longitude);
        myObject.setIcon(this.icon);
        myObject.setDescription(this.description);
        myObject.setCreated(this.created);
        myObject.setGeometry(this.geometry);
        myObject.setPhotos(this.photos);
        return myObject;
    }
}
