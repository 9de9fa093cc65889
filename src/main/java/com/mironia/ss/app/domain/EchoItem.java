/*
 * Adds no fields to ShoutItem, so only the class type differs.
 */
package com.mironia.ss.app.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class EchoItem extends ShoutItem{

}
