/*
 * Declares an empty abstract base type with no members.
 */
package com.syvorio.wowsearch.data;

public abstract class ItemFactory {
}
