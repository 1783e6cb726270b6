/*
 * Declares an empty entity class with no fields or methods.
 */
package com.meldera.kycar.entity;

public class Support {
}
