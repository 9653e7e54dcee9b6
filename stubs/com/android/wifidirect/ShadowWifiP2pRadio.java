/*
 * Stand-in for the phone's Wi-Fi Direct radio, which Robolectric's ShadowWifiP2pManager does not
 * cover past initialize and connect. The host sets the peers that discovery finds.
 */
package com.android.wifidirect;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import java.util.ArrayList;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {
    private String deviceName;
    private boolean discovering;
    private WifiP2pConfig lastConnect;
    private final ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

    /** The host's part: the devices in range. */
    public void setPeers(WifiP2pDevice... devices) {
        peers.clear();
        peers.addAll(Arrays.asList(devices));
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isDiscovering() {
        return discovering;
    }

    public WifiP2pConfig getLastConnect() {
        return lastConnect;
    }

    @Implementation
    protected void setDeviceName(WifiP2pManager.Channel c, String name, WifiP2pManager.ActionListener listener) {
        deviceName = name;
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Only sets a flag and calls onSuccess at once. The real manager asks the framework and
     * answers later on the channel's looper, and peers arrive here only through setPeers.
     */
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        discovering = true;
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
        if (listener != null) {
            listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers)));
        }
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        lastConnect = config;
        super.connect(c, config, listener);
    }
}
