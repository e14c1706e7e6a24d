/*
 * Holds a taxon title, exposed read-only through getTitle.
 */
package com.app.rusmammals.dtos;

/**
 * Таксон
 */
public class TaxonDTO {
    private String title;

    public String getTitle() {
        return title;
    }
}
