/*
 * Assembles a Specie step by step. Each with-method stores one value in this builder and returns
 * the same instance, so calls can be chained. build then passes all seventeen stored values to the
 * Specie constructor in one call. The builder keeps its state between calls, so a value set once
 * stays set for every later build.
 */
package com.app.rusmammals.entities;

public final class SpecieBuilder {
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
     * The private constructor leaves aSpecie as the only way to get a builder, and every field
     * starts as null.
     */
    private SpecieBuilder() {}

    public static SpecieBuilder aSpecie() {return new SpecieBuilder();}

    public SpecieBuilder withId(Long id) {
        this.id = id;
        return this;
    }

    public SpecieBuilder withRuName(String ruName) {
        this.ruName = ruName;
        return this;
    }

    public SpecieBuilder withLatName(String latName) {
        this.latName = latName;
        return this;
    }

    public SpecieBuilder withSquad(String squad) {
        this.squad = squad;
        return this;
    }

    public SpecieBuilder withFamily(String family) {
        this.family = family;
        return this;
    }

    public SpecieBuilder withGenus(String genus) {
        this.genus = genus;
        return this;
    }

    public SpecieBuilder withIsEu(Boolean isEu) {
        this.isEu = isEu;
        return this;
    }

    public SpecieBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    public SpecieBuilder withIsAlien(Boolean isAlien) {
        this.isAlien = isAlien;
        return this;
    }

    public SpecieBuilder withNomen(String nomen) {
        this.nomen = nomen;
        return this;
    }

    public SpecieBuilder withEpid(String epid) {
        this.epid = epid;
        return this;
    }

    public SpecieBuilder withAgricultural(String agricultural) {
        this.agricultural = agricultural;
        return this;
    }

    public SpecieBuilder withRfStatus(String rfStatus) {
        this.rfStatus = rfStatus;
        return this;
    }

    public SpecieBuilder withDescYear(Short descYear) {
        this.descYear = descYear;
        return this;
    }

    public SpecieBuilder withAuthor(String author) {
        this.author = author;
        return this;
    }

    public SpecieBuilder withSort(Short sort) {
        this.sort = sort;
        return this;
    }

    public SpecieBuilder withTrueSpecie(Boolean trueSpecie) {
        this.trueSpecie = trueSpecie;
        return this;
    }

    /**
     * Arguments are passed by position, so their order here must match the Specie constructor's
     * parameter list. Many of them share a type (eleven String values, three Boolean ones and two
     * Short ones), so a swap still compiles. Fields never set are passed as null, and each call
     * creates a fresh Specie from the current values.
     */
    public Specie build() {
        return new Specie(id, ruName, latName, squad, family, genus, isEu, description, isAlien, nomen, epid, agricultural,
                rfStatus, descYear, author, sort, trueSpecie);
    }
}
