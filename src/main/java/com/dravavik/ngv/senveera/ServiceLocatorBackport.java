/*
 * Declares an empty final class with no fields or methods.
 */
package com.dravavik.ngv.senveera;

public final class ServiceLocatorBackport {
}
