/*
 * Empty read-side interface shared by SyncPayload and its builder.
 */
package com.app.net.http;

import com.google.protobuf.MessageLiteOrBuilder;

@SuppressWarnings("ALL")
public interface SyncPayloadOrBuilder extends MessageLiteOrBuilder {
}
