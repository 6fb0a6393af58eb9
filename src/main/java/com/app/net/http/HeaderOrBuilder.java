/*
 * Empty interface implemented by Header and its builder, adding no accessors.
 */
package com.app.net.http;

import com.google.protobuf.MessageLiteOrBuilder;

public interface HeaderOrBuilder extends
        MessageLiteOrBuilder {
}
