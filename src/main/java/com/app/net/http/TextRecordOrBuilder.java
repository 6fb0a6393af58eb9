/*
 * Marker interface implemented by TextRecord and its Builder; it declares no accessors.
 */
package com.app.net.http;

import com.google.protobuf.MessageLiteOrBuilder;

public interface TextRecordOrBuilder extends MessageLiteOrBuilder {
}
