/*
 * Empty abstract base type that declares no fields or methods.
 */
package com.ads.push;

public abstract class AbstractModel {
}
