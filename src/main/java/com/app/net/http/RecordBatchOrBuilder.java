/*
 * Type implemented by RecordBatch and its builder, declaring nothing beyond MessageLiteOrBuilder.
 */
package com.app.net.http;

public interface RecordBatchOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {
}
