/*
 * Common read-side type for BytesPayload and its Builder; it adds no methods.
 */
package com.app.net.http;

import com.google.protobuf.MessageLiteOrBuilder;

public interface BytesPayloadOrBuilder extends MessageLiteOrBuilder {
}
