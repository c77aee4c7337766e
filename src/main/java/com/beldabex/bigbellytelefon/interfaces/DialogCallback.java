/*
 * Groups two callback interfaces: one for MQTT connection status and received messages, one for
 * returning a chosen address as a string array.
 */
package com.beldabex.bigbellytelefon.interfaces;

public class DialogCallback {
    public DialogCallback(){}

    public interface MqttListener{
        void onPahoStatusChanged(boolean status);
        void onMesajMqttPrimit(String topic, byte[] message);
    }

    public interface SelectareAdresaDialogListener{
        void onOptiuneSelectata(final String[] adresa);
    }
}
