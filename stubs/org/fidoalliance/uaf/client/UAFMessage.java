// Stand-in for the FIDO Alliance UAF client API type org.fidoalliance.uaf.client.UAFMessage (not served): the JSON of the "message" intent extra.
package org.fidoalliance.uaf.client;

/**
 * A UAF protocol message with the client's additional data, as carried in the "message" extra.
 */
public class UAFMessage {
    /** The UAF protocol message: a JSON array of UAF requests or responses. */
    public String uafProtocolMessage;

    /** Additional data, a JSON object as a string. */
    public String additionalData;
}
