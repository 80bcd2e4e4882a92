package com.garletra.uaf.ver0100.message;

/**
 * <b>UafResponse</b>
 * <p>A UAF response returned to the server.</p>
 */
public class UafResponse extends UafMessage {
}
