package com.cydavik.kxusgui.api;

import com.cydavik.kxusgui.model.MonitorConnectionInfo;

import java.util.List;

/**
 * Requests connection information; the responses are delivered to the registered listeners.
 */
public interface ConnectionInfoApi extends Observable<ConnectionInfoApi.ConnectionInfoListener> {
    /**
     * Request connection information.
     *
     * @return a {@link ConnectionInfoResult} with the message or error of the request
     */
    ConnectionInfoResult requestConnectionInfo(int portId, int connectionType) throws RpcException;

    /**
     * Receives the connection information of each monitor of a response.
     */
    interface ConnectionInfoListener extends Listener {
        /**
         * Error code and parameters come straight from the response.
         */
        void onConnectionInfo(String requestId, List<MonitorConnectionInfo> data, int errorCode, List<String> errorParameters);
    }
}
