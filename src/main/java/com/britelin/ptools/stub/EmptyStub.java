/*
 * Marker class with no members, fields or behaviour of its own.
 */
package com.britelin.ptools.stub;

public class EmptyStub {
}
