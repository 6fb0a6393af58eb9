/*
 * Type implemented by Record and its builder, declaring nothing beyond MessageLiteOrBuilder.
 */
package com.app.net.http;

public interface RecordOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {
}
