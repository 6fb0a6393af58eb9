/*
 * Marker interface adding no members to MessageLiteOrBuilder.
 */
package com.app.net.http;

import com.google.protobuf.MessageLiteOrBuilder;

public interface CacheSnapshotOrBuilder extends MessageLiteOrBuilder {
}
