/*
 * An empty interface: it declares no methods, so implementing it asks nothing of a class.
 */
package com.beldetia.hardware;

public interface HmdRotationListener{
}
