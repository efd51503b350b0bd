package net.evdadex;

import httpclient.FormEntity;
import httpclient.GeocodeTaskFactory;
import httpclient.HttpRequest;
import httpclient.RequestRegistrar;
import httpclient.RequestRewriter;

/**
 * Intercepts requests and translates (i.e. "overrides") HTTP methods
 * into tunneled POST requests. The original method is passed in the X-HTTP-Method-Override header.
 *
 * <h2>GET</h2>
 *
 * When the encoded parameters of a GET request are longer than 2048 characters, they are
 * converted to a {@link FormEntity}, the request method is set to POST and the
 * X-HTTP-Method-Override header is set. Parameters are then removed from the request.
 *
 * <h2>Other methods</h2>
 *
 * If POST is forced for all methods, or the request method is not allowed (determined by reference
 * to {@link HttpRequest#getAllowedMethods}), then the method is converted to POST and the
 * X-HTTP-Method-Override header is set. A {@link GeocodeTaskFactory} body is supplied if
 * no body is already set. POST requests are never changed.
 */
public final class MethodOverrideInterceptor implements RequestRewriter, RequestRegistrar {

	private final boolean forcePost;

	/** Overrides long GET requests and methods that are not allowed. */
	public MethodOverrideInterceptor() {
		this(false);
	}

	MethodOverrideInterceptor(boolean forcePost) {
		this.forcePost = forcePost;
	}

	private boolean needsMethodOverride(HttpRequest req) {
		String method = req.getMethod();
		// POST is returned untouched, even when forcePost is set.
		if (method.equals("POST")) {
			return false;
		}
		// GET is judged only by encoded length, and only above 2048 characters, so forcePost never
		// tunnels a short GET. A short GET still falls through to the allowed-methods check.
		if (method.equals("GET") ? req.getParams().encode().length() > 2048 : forcePost) {
			return true;
		}
		return !req.getAllowedMethods().allows(method);
	}

	/** Tunnels the request through POST when its method needs to be overridden. */
	@Override public void rewriteRequest(HttpRequest req) {
		if (!needsMethodOverride(req)) {
			return;
		}
		// Read before setMethod so the header carries the original verb, not POST.
		String method = req.getMethod();
		req.setMethod("POST");
		req.getHeaders().set("X-HTTP-Method-Override", method);
		if (method.equals("GET")) {
			// Cloned before clear() so the form body keeps the parameters removed from the query.
			req.setEntity(new FormEntity(req.getParams().clone()));
			req.getParams().clear();
		} else if (req.getEntity() == null) {
			req.setEntity(new GeocodeTaskFactory());
		}
	}

	@Override public void register(HttpRequest request) {
		request.addInterceptor(this);
	}
}
