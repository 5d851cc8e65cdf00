/*
 * Stand-in for the programmable power supply (a device that is not here): starts the SCPI
 * power-supply simulator that PowerSupplyGui holds, on port 5025, for RALBETIA and RALBETIAGui
 * to connect to. It serves one connection and ends when that connection closes.
 */
package devices;

import java.io.IOException;

import ralbetia.power.gui.PowerSupplyGui;

public class PowerSupplyStandIn {

    public static void main(String[] args) throws IOException {
        new PowerSupplyGui.PowerSupplyServer().start();
        System.out.println("SCPI power supply stand-in listening on port 5025");
    }
}
