/*
 * Checked exception carrying either a description message or a wrapped cause.
 */
package com.ralrerix.android.infrastructure;

public class ServiceException extends Exception {
    public ServiceException(String description) {
        super(description);
    }

    public ServiceException(Throwable ex) {
        super(ex);
    }

}
