package com.garletra.uaf.ver0100.message;

/**
 * <b>UafRequest</b>
 * <p>A UAF request received from the server.</p>
 */
public class UafRequest extends UafMessage {
}
