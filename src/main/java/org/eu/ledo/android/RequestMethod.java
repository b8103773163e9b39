/*
 * The two HTTP request methods, GET and POST.
 */
package org.eu.ledo.android;

public enum RequestMethod {
	GET, POST
}
