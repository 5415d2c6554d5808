/*
 * Callback that turns a request's data into the reply EberIperc sends back.
 */
package com.evrebex.iperc.model;

public interface RequestListener {
    Object onRequest(String data);
}
