/*
 * An empty class with no fields or methods, so creating one has no effect.
 */
package com.beldetia.hardware;

public class RotationSensor{
}
