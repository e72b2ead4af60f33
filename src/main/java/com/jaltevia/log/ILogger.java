/*
 * Three-level logging contract; LogFactory supplies the one implementation the SDK uses.
 */
package com.jaltevia.log;

public interface ILogger {

	void debug(String msg);

	void warn(String msg);

	void error(String msg);
}
