/*
 * A ConnectionInfoApi with no data: requestConnectionInfo returns null for every port and
 * connection type, and listeners are dropped.
 */
package com.cydavik.kxusgui.api.stub;

import com.cydavik.kxusgui.api.ConnectionInfoApi;
import com.cydavik.kxusgui.api.ConnectionInfoResult;

public class ProviderStub extends GenericStub<ConnectionInfoApi.ConnectionInfoListener> implements ConnectionInfoApi {

	@Override
	public final ConnectionInfoResult requestConnectionInfo(int portId, int connectionType) {
		return null;
	}
}
