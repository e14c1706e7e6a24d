package com.app.rusmammals.dtos;

import com.google.gson.annotations.SerializedName;

/**
 * Запись наблюдения для отправки на сервер. The server gives an entry back under the same names,
 * and Entry reads species_id and description_place from them.
 */
public class EntryDTO {
    private String author;
    @SerializedName("binding_accuracy")
    private String bindingAccuracy;
    @SerializedName("data_source_id")
    private String dataSourceId;
    @SerializedName("date_of_observation")
    private String dateOfObservation;
    @SerializedName("description_place")
    private String placeDescription;
    @SerializedName("species_id")
    private String speciesId;
    @SerializedName("determination_method_id")
    private String determinationMethodId;
    private String latitude;
    private String longitude;
    private String comment;
    @SerializedName("animals_number")
    private String animalsNumber;
    @SerializedName("character_data")
    private String characterData;
    private String uuid;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBindingAccuracy(String bindingAccuracy) {
        this.bindingAccuracy = bindingAccuracy;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getDateOfObservation() {
        return dateOfObservation;
    }

    public void setDateOfObservation(String dateOfObservation) {
        this.dateOfObservation = dateOfObservation;
    }

    public void setPlaceDescription(String placeDescription) {
        this.placeDescription = placeDescription;
    }

    public String getSpeciesId() {
        return speciesId;
    }

    public void setSpeciesId(String speciesId) {
        this.speciesId = speciesId;
    }

    public void setDeterminationMethodId(String determinationMethodId) {
        this.determinationMethodId = determinationMethodId;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAnimalsNumber(String animalsNumber) {
        this.animalsNumber = animalsNumber;
    }

    public String getCharacterData() {
        return characterData;
    }

    public void setCharacterData(String characterData) {
        this.characterData = characterData;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
