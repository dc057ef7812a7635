/*
 * Marker interface: an Indexable that adds no members of its own.
 */
package com.fenmeto.index;

public interface DocumentProfile extends Indexable {

}
