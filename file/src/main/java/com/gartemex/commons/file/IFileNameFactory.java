/*
 * Declares one no-argument method that returns a file name string; DefFileNameFactory implements
 * it.
 */
package com.gartemex.commons.file;

public interface IFileNameFactory {

	String createName();

}
