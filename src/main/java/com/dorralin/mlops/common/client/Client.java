/*
 * Marker interface with no methods; HttpClient implements it.
 */
package com.dorralin.mlops.common.client;

public interface Client {}
