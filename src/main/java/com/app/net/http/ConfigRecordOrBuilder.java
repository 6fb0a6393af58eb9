/*
 * Empty read-side interface shared by ConfigRecord and its builder.
 */
package com.app.net.http;

import com.google.protobuf.MessageLiteOrBuilder;

@SuppressWarnings("ALL")
public interface ConfigRecordOrBuilder extends MessageLiteOrBuilder {
}
