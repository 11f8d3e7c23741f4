/*
 * A JsonApi that formats nothing: formatValue always returns null, and listeners are dropped.
 */
package com.cydavik.kxusgui.api.stub;

import com.cydavik.kxusgui.api.JsonApi;

public class InfoStub extends GenericStub<JsonApi.ValueListener> implements JsonApi {

	@Override
	public final String formatValue(int userId, int kxId, boolean refresh) {
		return null;
	}
}
