/*
 * Shows one power channel as a fixed table of three rows and two columns. The rows are voltage,
 * current and power. Column 0 holds the row label, and any other column holds the value read from
 * the channel, formatted to three decimals. The channel is attached later through setChannel. Each
 * cell is read fresh every time the table asks for it.
 */
package ralbetia.power.gui;

import javax.swing.table.AbstractTableModel;

import ralbetia.power.Channel;

public class ChannelModel extends AbstractTableModel {
  private Channel channel = null;
  
  public ChannelModel() {
    super();
  }
  
  @Override
  public int getRowCount() {
    return 3;
  }

  @Override
  public int getColumnCount() {
    return 2;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    Object result = null;
    // Until setChannel is called, every cell shows this placeholder text, labels included.
    if (channel == null) {
      return "uninitalised";
    }
    switch (rowIndex) {
      case 0: {
        switch (columnIndex) {
          case 0 : result = "Voltage"; break;
          default : try { result = String.format("%.3f V", channel.getVoltage()); } catch (Channel.Error ex) { result = "-"; } break;
        }
      } break;
      case 1: {
        switch (columnIndex) {
          case 0 : result = "Current"; break;
          default : try { result = String.format("%.3f A", channel.getCurrent()); } catch (Channel.Error ex) { result = "-"; } break;
        }
      } break;
      case 2: {
        switch (columnIndex) {
          case 0 : result = "Power"; break;
          // Power takes the product of two separate reads, for example 2.000 A and 12.000 V give
          // "24.000 W". If either read throws Channel.Error, the cell shows "-".
          default : try { result = String.format("%.3f W", channel.getCurrent() * channel.getVoltage()); } catch (Channel.Error ex) { result = "-"; } break;
        }
      } break;
    }

    return result;
  }
  
  void setChannel(Channel channel) {
    this.channel = channel;
  }
  
}
