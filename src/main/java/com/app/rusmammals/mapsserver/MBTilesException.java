package com.app.rusmammals.mapsserver;

/**
 * Base checked exception for failures while working with map tile data.
 */
public class MBTilesException extends Exception {

    public MBTilesException(Throwable cause) {
        super(cause);
    }

    public MBTilesException(String message, Throwable cause) {
        super(message, cause);
    }
}
