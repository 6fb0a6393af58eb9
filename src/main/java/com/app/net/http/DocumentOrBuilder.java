/*
 * Empty interface implemented by Document and its builder, adding no accessors.
 */
package com.app.net.http;

import com.google.protobuf.MessageLiteOrBuilder;

public interface DocumentOrBuilder extends
        MessageLiteOrBuilder {
}
