/*
 * Marker interface implemented by Container and its Builder; it declares no accessors.
 */
package com.app.net.http;

import com.google.protobuf.MessageLiteOrBuilder;

public interface ContainerOrBuilder extends MessageLiteOrBuilder {
}
