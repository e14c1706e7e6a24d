package com.app.rusmammals.dtos;

import com.google.gson.annotations.SerializedName;

/**
 * Вид из справочника сервера
 */
public class SpecieDTO {
    private Long id;
    @SerializedName("animal_order")
    private TaxonDTO animalOrder;
    @SerializedName("animal_family")
    private TaxonDTO animalFamily;
    @SerializedName("animal_genera")
    private TaxonDTO animalGenera;
    private String lat_name;
    private String rus_name;
    private Boolean w_emma_frame;
    private Boolean alien;
    private String description;
    private String epid;
    private String agricultural;
    private String rf_status;
    private String nomen;
    private Short desc_year;
    private String author;
    private Short sort;
    private Boolean true_species;

    public Long getId() {
        return id;
    }

    public TaxonDTO getAnimalOrder() {
        return animalOrder;
    }

    public TaxonDTO getAnimalFamily() {
        return animalFamily;
    }

    public TaxonDTO getAnimalGenera() {
        return animalGenera;
    }

    public String getLat_name() {
        return lat_name;
    }

    public String getRus_name() {
        return rus_name;
    }

    public Boolean getW_emma_frame() {
        return w_emma_frame;
    }

    public Boolean getAlien() {
        return alien;
    }

    public String getDescription() {
        return description;
    }

    public String getEpid() {
        return epid;
    }

    public String getAgricultural() {
        return agricultural;
    }

    public String getRf_status() {
        return rf_status;
    }

    public String getNomen() {
        return nomen;
    }

    public Short getDesc_year() {
        return desc_year;
    }

    public String getAuthor() {
        return author;
    }

    public Short getSort() {
        return sort;
    }

    public Boolean getTrue_species() {
        return true_species;
    }
}
