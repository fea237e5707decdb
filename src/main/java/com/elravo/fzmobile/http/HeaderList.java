/*
 * A list of Header values that rejects a null single header and can replace its whole contents at
 * once. toList returns the list itself, not a copy.
 */
package com.elravo.fzmobile.http;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>
 *     HeaderList
 * </h1>
 * Generic collection for Headers.
 */
public class HeaderList extends ArrayList<Header>{
    private static final long serialVersionUID = -8487150235633126500L;

    List<Header> toList(){
        return this;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void addHeader(Header header){
        if(header == null){
            throw new NullPointerException("header must not be null");
        }

        add(header);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setHeaders(List<Header> headers){
        if(headers == null){
            throw new NullPointerException("headers must not be null");
        }

        // Clearing first makes setHeaders a replacement rather than an append. Null elements
        // inside the given list are still added.
        clear();
        addAll(headers);
    }
}
