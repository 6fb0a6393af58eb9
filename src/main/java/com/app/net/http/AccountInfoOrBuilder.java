/*
 * Common read type of AccountInfo and its Builder; declares no members itself.
 */
package com.app.net.http;

public interface AccountInfoOrBuilder
        extends
        com.google.protobuf.MessageLiteOrBuilder {
}
