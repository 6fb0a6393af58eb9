/*
 * Common read type of AccountList and its Builder; declares no members itself.
 */
package com.app.net.http;

public interface AccountListOrBuilder
        extends
        com.google.protobuf.MessageLiteOrBuilder {
}
