/*
 * Declares an abstract subclass of A_DataBaseInterface whose body is empty, so it adds nothing to
 * the base.
 */
package com.torbemex.dbi.impl;

import com.torbemex.dbi.A_DataBaseInterface;

public abstract class OdbcInterface extends A_DataBaseInterface {
}
