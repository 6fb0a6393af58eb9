/*
 * Common type for TitledMessage and its builder, adding nothing to MessageLiteOrBuilder.
 */
package com.app.net.http;

import com.google.protobuf.MessageLiteOrBuilder;

public interface TitledMessageOrBuilder extends
        MessageLiteOrBuilder {
}
