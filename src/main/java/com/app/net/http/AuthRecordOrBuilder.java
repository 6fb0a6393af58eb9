/*
 * Common read type of AuthRecord and its Builder; declares no members itself.
 */
package com.app.net.http;

public interface AuthRecordOrBuilder
        extends
        com.google.protobuf.MessageLiteOrBuilder {
}
