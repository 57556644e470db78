/*
 * Declares a final class that has no declared fields or methods.
 */
package org.cocos2dx.javascript.service.crash;

public final class EmptyMarkerI
{
}
