/*
 * Presents a shared list of monitors as a two-column Swing table of parameter name and last read
 * value, reading each cell from its monitor whenever the table asks.
 */
package ralbetia.ups.gui;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import ralbetia.ups.Monitor;

/**
 * Model for the UPS GUI.
 */
public class Model extends AbstractTableModel {
	private final List<Monitor> monitors;
	private final Logger logger;
	
	public Model(List<Monitor> monitors, Logger logger) {
		this.monitors = monitors;
		this.logger = logger;
	}
	
	/**
	 * The size is read on every call, so rows follow the shared list in its own order.
	 */
	public int getRowCount() {
		return monitors.size();
	}

	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int index) {
		if (index == 0) {
			return "Parameter";
		}
		if (index == 1) {
			return "Value";
		}
		return "-";
	}

	/**
	 * An unknown value shows as "-" and logs a warning on each repaint.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object result = "-";
		if(columnIndex == 0) {
			result = monitors.get(rowIndex).getParameterName();
		} if(columnIndex == 1) {
			try {
				result = monitors.get(rowIndex).getParameterValue();
			} catch (Monitor.Error ex) {
				logger.log(Level.WARNING, ex.getMessage());
			}
		}
		return result;
	}
}
