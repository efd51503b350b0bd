/*
 * Adds no members, giving HttpFilter's contract another type name.
 */
package net.pridalio;

import httpfilter.HttpFilter;

public interface HttpInterceptor extends HttpFilter {}
