/*
 * An IOException carrying the text of a non-200 HTTP response.
 */
package com.ixrotia;

import java.io.IOException;

public class HttpErrorException extends IOException {
    public HttpErrorException(String detailMessage) {
        super(detailMessage);
    }
}
