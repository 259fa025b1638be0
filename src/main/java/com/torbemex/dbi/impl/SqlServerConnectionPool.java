/*
 * Declares an empty class with no fields, constructors or methods beyond those inherited from
 * Object.
 */
package com.torbemex.dbi.impl;

public class SqlServerConnectionPool {
}
